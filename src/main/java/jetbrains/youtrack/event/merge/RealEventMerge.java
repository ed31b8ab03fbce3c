/*
 * Extends the merge to track the persistent event entity behind each added event, keeping those
 * with the smallest and largest entity id as the first and last events regardless of arrival
 * order. The id and the boundary events come from these entities rather than from the base class's
 * boundary events. toDebugString lists each cumulation, marked "+" when non-empty and "-" when
 * empty, followed by visible and total counts.
 */
package jetbrains.youtrack.event.merge;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.event.rollback.DebugInfoMethods;
import jetbrains.youtrack.event.rollback.SingleEvent;

import org.jetbrains.annotations.NotNull;

public class RealEventMerge extends EventMergeImpl {
  private static final String ID_ENTITY_DELIMITER = "#";
  /**
   * All four fields are null until the first add.
   */
  private EntityId firstEventId;
  private EntityId lastEventId;
  private Entity firstEvent;
  private Entity lastEvent;

  public RealEventMerge(@NotNull Entity author, Entity issue, boolean direct) {
    super(author, issue, direct);
  }

  @Override
  public String getId() {
    return firstEventId + ID_ENTITY_DELIMITER + lastEventId;
  }

  @Override
  @NotNull
  public Event getFirstEvent() {
    // Wraps the stored entity in a new SingleEvent on each call.
    return new SingleEvent(firstEvent);
  }

  @Override
  @NotNull
  public Event getLastEvent() {
    return new SingleEvent(lastEvent);
  }

  @Override
  public void add(Event event) {
    super.add(event);
    Entity ape = DnqUtils.<Entity>cast(event.getPrimaryEntity(), "PersistentEvent");
    // The first add sets both bounds to the same entity. Example: ids arriving as 5, 3, 8 give
    // first=last=5, then first=3 because 3 < 5, then last=8 because 8 > 5.
    if (firstEventId == null) {
      this.firstEvent = ape;
      this.lastEvent = ape;
      this.firstEventId = ape.getId();
      this.lastEventId = firstEventId;
    } else {
      EntityId eventId = ape.getId();
      if (eventId.compareTo(this.lastEventId) > 0) {
        this.lastEvent = ape;
        this.lastEventId = eventId;
      } else if (eventId.compareTo(this.firstEventId) < 0) {
        this.firstEvent = ape;
        this.firstEventId = eventId;
      }
    }
  }

  public String toDebugString() {
    StringBuilder sb = new StringBuilder("MERGED EVENT: ");
    // Before any add firstEvent is null, so only "not initiated" is printed.
    if (EntityOperations.equals(this.firstEvent, null)) {
      sb.append("not initiated");
    } else {
      String delim = ":";
      sb.append(DnqUtils.<IssueImpl>getPersistentClassInstance(getIssue(), "Issue").getId(getIssue())).append(delim);
      sb.append(PrimitiveAssociationSemantics.<String>get(getAuthor(), "login", String.class, "<no user>")).append(delim);
      sb.append(firstEventId.toString() + "->" + lastEventId.toString() + "\n");
      int count = 0;
      int visible = 0;
      for (DirectCumulativeEvent ce : ListSequence.<DirectCumulativeEvent>fromList(cEvents)) {
        boolean isEmpty = ce.isEmpty();
        sb.append(isEmpty ? "-" : "+").append("CE").append(delim);
        sb.append(DebugInfoMethods.toDebugString(ce)).append("\n");
        count++;
        if (!isEmpty) {
          visible++;
        }
      }
      sb.append("visible events:").append(visible).append("\n");
      sb.append("  total events:").append(count).append("\n");
    }
    return sb.toString();
  }
}
