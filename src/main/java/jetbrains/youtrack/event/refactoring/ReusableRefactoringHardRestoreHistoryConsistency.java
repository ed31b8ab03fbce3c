/*
 * Deletes the persistent events that the event rollback service reports as corrupted for non-draft
 * issues. The work has two phases, each in its own transaction. First it walks all non-draft
 * issues in batches of 1000 and collects the ids of their corrupted events. Then it resolves each
 * id in a new thread session and removes it, again in batches of 1000. Ids are collected rather
 * than entities, so the removal phase looks each entity up again inside its own transaction.
 */
package jetbrains.youtrack.event.refactoring;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.refactoring.RefactoringUtil;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.event.rollback.IEventRollbackService;

public class ReusableRefactoringHardRestoreHistoryConsistency extends ReusableEventRefactoring {

  /**
   * Any failure during removal is logged and makes the result false; ids already removed by then
   * stay removed.
   */
  protected boolean doApply() {
    try {
      batchRemove();
    } catch (Throwable t) {
      log.warn(getName() + " refactoring failed", t);
      return false;
    }
    return true;
  }

  private void batchRemove() {
    // Collection finishes completely before any removal starts, so removals cannot affect which
    // events are found as corrupted.
    final List<EntityId> idsToRemove = findEventIdsToRemove();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // This is the session of the transaction opened by the enclosing _Txn.run. The ids from
        // the first transaction are resolved against it.
        final TransientStoreSession session = ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).getThreadSession();
        RefactoringUtil.<EntityId>processListInBatches("Hard history consistency restoring: removed %d events", idsToRemove, new _FunctionTypes._void_P1_E0<EntityId>() {
          public void invoke(EntityId id) {
            EntityOperations.remove(session.getEntity(id));
          }
        }, 1000);
      }
    });
  }

  private List<EntityId> findEventIdsToRemove() {
    final ArrayList<EntityId> idsToRemove = new ArrayList<EntityId>();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        RefactoringUtil.processInBatches("Hard history consistency restoring: processed %d issues", IssueImpl.getNonDrafts(), new _FunctionTypes._void_P1_E0<Entity>() {
          public void invoke(Entity issue) {
            // The service is looked up once for each issue, and every event it returns is queued
            // for removal by id.
            for (Entity event : Sequence.fromIterable((((IEventRollbackService) ServiceLocator.getBean("eventRollbackService")).findCorruptedPersistentEvents(DnqUtils.cast(issue, "Issue"))))) {
              idsToRemove.add(event.getId());
            }
          }
        }, 1000);
      }
    });
    return idsToRemove;
  }

}
