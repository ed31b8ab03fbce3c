/*
 * Deletes events that have no target through any link known to the registered change handlers.
 * Imported events are handled first, then real ones, each in its own transaction; within it a
 * query matching all-null target links is built from the handler list and its matches are removed
 * in batches of 1000.
 */
package jetbrains.youtrack.event.refactoring;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.event.ChangeHandler;
import jetbrains.charisma.event.EventIssueListener;
import jetbrains.charisma.refactoring.RefactoringUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.NodeBase;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl;

import org.jetbrains.annotations.NotNull;

public class ReusableRefactoringRemoveEmptyTargetEvents extends ReusableEventRefactoring {
  @Override
  protected boolean doApply() {
    // Any failure, including an Error, is logged and reported as false; imported events are
    // cleared before real ones.
    try {
      batchRemove("ImportedPersistentEvent");
      batchRemove("PersistentEvent");
      return true;
    } catch (Throwable t) {
      log.warn(getName() + " refactoring failed", t);
      return false;
    }
  }

  /**
   * The query and the deletion share one transaction per event type.
   */
  private void batchRemove(final String entityType) {
    _Txn.<Object[]>run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Iterable<Entity> eventsToRemove;
        eventsToRemove = find(entityType);
        RefactoringUtil.processInBatchesReducingSequence("Empty target events clearance: removed %d " + entityType + "s with empty target", eventsToRemove, new _FunctionTypes._void_P1_E0<Entity>() {
          public void invoke(Entity entity) {
            EntityOperations.remove(entity);
          }
        }, 1000);
      }
    });
  }

  private Iterable<Entity> find(final String entityType) {
    final Wrappers._T<NodeBase> withoutTargetNode = new Wrappers._T<NodeBase>(null);
    // Folds one null-link condition per change handler into a chain of And nodes. Example:
    // handlers for types A and B give LinkEqual(linkA, null) And LinkEqual(linkB, null), so an
    // event matches only if both of its target links are empty.
    Sequence.fromIterable(((EventIssueListener) ServiceLocator.getBean("eventIssueListener")).getChangeHandlers()).visitAll(new IVisitor<ChangeHandler>() {
      public void visit(ChangeHandler it) {
        String targetLinkName = AbstractPersistentEventImpl.getTargetAssociationName(it.getTypeName());
        withoutTargetNode.value = withoutTargetNode.value == null ?
            new LinkEqual(targetLinkName, null) :
            new And(withoutTargetNode.value, new LinkEqual(targetLinkName, null));
      }
    });
    // The condition is applied on top of every event of the given type; with no registered
    // handlers the node stays null.
    return QueryOperations.query(getAllEvents(entityType), entityType, withoutTargetNode.value);
  }

  /**
   * Any type name other than ImportedPersistentEvent falls back to all PersistentEvent entities.
   */
  private Iterable<Entity> getAllEvents(@NotNull String entityType) {
    return entityType.equals("ImportedPersistentEvent") ?
      QueryOperations.<Entity>queryGetAll("ImportedPersistentEvent") : QueryOperations.<Entity>queryGetAll("PersistentEvent");
  }
}
