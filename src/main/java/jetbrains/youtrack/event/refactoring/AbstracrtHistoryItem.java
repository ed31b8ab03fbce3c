/*
 * Holds one historical change of an entity as its timestamp, the versions before and after, and
 * the author, and orders items by timestamp so they can sit in a priority queue.
 * convertToPersistentEvent settles the author before handing off to the subclass's createEvent. A
 * missing or removed author is swapped for the given substitute, with the lostAuthorEventMarker
 * bean attached as marker; with no substitute, only a warning is logged. toDebugString builds the
 * log text from whichever version exists and the owning issue's id.
 */
package jetbrains.youtrack.event.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.event.EventIssueListener;
import jetbrains.charisma.event.EventMarker;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstracrtHistoryItem implements Comparable {
  protected static Log log = LogFactory.getLog(AbstracrtHistoryItem.class);

  protected Long timestamp;
  protected Entity v0;
  protected Entity v1;
  protected Entity author;

  public  AbstracrtHistoryItem(Long timestamp, Entity versionBefore, Entity versionAfter, Entity author){
    this.timestamp = timestamp;
    this.v0 = versionBefore;
    this.v1 = versionAfter;
    this.author = author;
  }

  @Override
  public int compareTo(Object object) {
    // Sorts ascending by timestamp; a null timestamp throws NullPointerException, and an argument
    // of another type throws ClassCastException.
    return this.timestamp.compareTo(((AbstracrtHistoryItem)object).timestamp);
  }

  public Long getTimestamp(){
    return timestamp;
  }

  public Entity getVersionBefore(){
    return v0;
  }

  public Entity getVersionAfter(){
    return v1;
  }

  public Entity getAuthor(){
    return author;
  }

  /**
   * Without a substitute, createEvent is still called, with the original author and a null marker.
   */
  public void convertToPersistentEvent(EventIssueListener localEventIssueListner, Entity substitute){
    EventMarker marker = null;
    if (EntityOperations.equals(author, null) || EntityOperations.isRemoved(author)) {
      if (!EntityOperations.equals(substitute, null)) {
        this.author = substitute;
        marker = (EventMarker) ServiceLocator.getBean("lostAuthorEventMarker");
        if (log.isWarnEnabled()) {
          log.warn(toDebugString() + " has unknown author, author in event will be replaced with " + PrimitiveAssociationSemantics.get(substitute, "login", String.class, "<no user>"));
        }
      } else if (log.isWarnEnabled()) {
        log.warn(toDebugString() + " event wasn't created due to it has unknown author and ther is no subtitute provided");
      }
    }
    this.createEvent(localEventIssueListner, marker);
  }

  abstract protected void createEvent(EventIssueListener localEventIssueListner, EventMarker marker);

  private String toDebugString(){

    if (EntityOperations.equals(v0, null) && EntityOperations.equals(v1, null)){
      return "Empty item: " +  toString();
    }

    // Prefers the after version, falling back to v0 when only that one exists.
    Entity e = EntityOperations.equals(v1, null) ? v0 : v1;

    StringBuilder sb = new StringBuilder();

    // The owning issue is either the entity itself or the target of its to-one issue link; other
    // entities print without an issue id.
    Entity issue = null;
    if (DnqUtils._instanceOf(e, "Issue")) {
      issue = DnqUtils.cast(e, "Issue");
    } else if (e.getLinkNames().contains("issue")) {
      issue = DnqUtils.cast(AssociationSemantics.getToOne(e, "issue"), "Issue");
    }

    sb.append(e.getType()).append(":").append(e.toIdString());
    if (!EntityOperations.equals(issue, null)) {
      sb.append(" (").append(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)).append(")");
    }
    return sb.toString();
  }
}
