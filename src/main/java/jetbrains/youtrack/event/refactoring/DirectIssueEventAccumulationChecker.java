/*
 * Decides whether a persistent event repeats what earlier events of the same issue already
 * recorded, routing it by event type to a dedicated checker. Link changes, property changes,
 * additions and removals each keep their own state. That state covers one issue at a time, so
 * events must arrive grouped by issue; when the issue changes, all four checkers are cleared.
 * Events of other types never break accumulation.
 */
package jetbrains.youtrack.event.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.EventTypeImpl;
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl;
import jetbrains.youtrack.event.rollback.DebugInfoMethods;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DirectIssueEventAccumulationChecker {
  protected static Log log = LogFactory.getLog(DirectIssueEventAccumulationChecker.class);

  private Entity currentIssue;

  private DirectEntityEventAccumulationChecker addedEntitiesChecker = new DirectEntityEventAccumulationChecker();
  private DirectEntityEventAccumulationChecker removedEntitiesChecker = new DirectEntityEventAccumulationChecker();
  private DirectLinkEventAccumulationChecker  linksChecker = new DirectLinkEventAccumulationChecker();
  private DirectPropEventAccumulationChecker  propsChecker = new DirectPropEventAccumulationChecker();

  public DirectIssueEventAccumulationChecker(){
    currentIssue = null;
  }

  public boolean breaksAccumulation(Entity ape){
    Entity issue = ((AbstractPersistentEventImpl)DnqUtils.getPersistentClassInstance(ape, "AbstractPersistentEvent")).getIssue(ape);
    // Switching issue resets all four checkers, so for events on issues A, B, A the third is
    // judged as if A had never been seen.
    if(!EntityOperations.equals(issue, currentIssue)) {
      currentIssue = issue;
      this.clear();
    }
    Entity type = AssociationSemantics.getToOne(ape, "type");

    boolean bad = false;
    try {
      if(EntityOperations.equals(type, EventTypeImpl.MODIFY_LINK.get())){
        bad = this.linksChecker.breaksAccumulation(ape);
      } else if(EntityOperations.equals(type, EventTypeImpl.MODIFY_PROPERTY.get())){
        bad = this.propsChecker.breaksAccumulation(ape);
      } else if(EntityOperations.equals(type, EventTypeImpl.ADD.get())){
        bad = this.addedEntitiesChecker.breaksAccumulation(ape);
      } else if(EntityOperations.equals(type, EventTypeImpl.REMOVE.get())){
        bad = this.removedEntitiesChecker.breaksAccumulation(ape);
      }
    } catch (Throwable t) {
      if(log.isWarnEnabled()){
        log.warn("Skip corrupted event " + DebugInfoMethods.toDebugString(ape) + ", " + t);
      }
    }
    return bad;
  }

  public void clear(){
      this.linksChecker.clear();
      this.propsChecker.clear();
      this.addedEntitiesChecker.clear();
      this.removedEntitiesChecker.clear();
  }
}
