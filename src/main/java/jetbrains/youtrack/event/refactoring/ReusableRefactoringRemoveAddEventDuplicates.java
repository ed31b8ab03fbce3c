/*
 * Removes every ADD event whose target already has an earlier-seen ADD event, keeping one ADD
 * event per target. Imported ADD events are scanned first and real ones second, both feeding the
 * same set of seen target ids, so when both kinds exist for one target the imported one survives.
 * Duplicates are collected as ids during the scans and deleted afterwards in a single transaction.
 */
package jetbrains.youtrack.event.refactoring;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.refactoring.RefactoringUtil;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.EventTypeImpl;
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl;
import jetbrains.youtrack.event.rollback.DebugInfoMethods;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReusableRefactoringRemoveAddEventDuplicates extends ReusableEventRefactoring {
  protected static Log log = LogFactory.getLog(ReusableRefactoringRemoveAddEventDuplicates.class);

  @Override
  protected boolean doApply() {
    // Target ids already claimed by a kept ADD event; shared by both scans so the second scan sees
    // the targets found by the first.
    final Set<EntityId> targetEntityIds = SetSequence.fromSet(new HashSet<EntityId>());
    // Ids of events to delete, resolved again against the thread session in the delete transaction
    // below.
    final ArrayList<EntityId> eventDuplicatesIds = new ArrayList<EntityId>();

    // find duplicates
    Iterable<Entity> imAddEvents = QueryOperations.query(null, "ImportedPersistentEvent", new LinkEqual("type", EventTypeImpl.ADD.get()));
    RefactoringUtil.processInBatches("ADD event duplicates clearance: processed %d imported ADD-events", imAddEvents, new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity event) {
        final Entity imAddEvent = DnqUtils.<Entity>cast(event, "ImportedPersistentEvent");
        try {
          // An event whose target cannot be resolved throws IllegalStateException and is skipped,
          // so it is neither kept as the first event for a target nor deleted.
          final EntityId targetId = ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(imAddEvent, "AbstractPersistentEvent")).getTarget(imAddEvent).getId();
          // The first event seen for a target is kept and each later one is marked. Example:
          // imported ADD events E1 and E2 both for issue T, then a real ADD E3 for T, give
          // duplicates [E2, E3].
          if (SetSequence.fromSet(targetEntityIds).contains(targetId)) {
            eventDuplicatesIds.add(event.getId());
          } else {
            SetSequence.fromSet(targetEntityIds).addElement(targetId);
          }
        } catch (IllegalStateException ise) {
          if (log.isWarnEnabled()) {
            log.warn("Skip event " + DebugInfoMethods.toDebugString(imAddEvent) + ", " + ise.getMessage());
          }
        }
      }
    }, 1000);

    // Runs after the imported scan, so a real ADD event for a target that already has an imported
    // ADD event is treated as a duplicate.
    Iterable<Entity> reAddEvents = QueryOperations.query(null, "PersistentEvent", new LinkEqual("type", EventTypeImpl.ADD.get()));
    RefactoringUtil.processInBatches("ADD event duplicates clearance: processed %d real ADD-events", reAddEvents, new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity event) {
        final Entity pEvent = DnqUtils.<Entity>cast(event, "PersistentEvent");
        try {
          final EntityId targetId = ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(pEvent, "AbstractPersistentEvent")).getTarget(pEvent).getId();
          if (SetSequence.fromSet(targetEntityIds).contains(targetId)) {
            eventDuplicatesIds.add(event.getId());
          } else {
            SetSequence.fromSet(targetEntityIds).addElement(targetId);
          }
        } catch (IllegalStateException ise) {
          if (log.isWarnEnabled()) {
            log.warn("Skip event " + DebugInfoMethods.toDebugString(pEvent) + ", " + ise.getMessage());
          }
        }
      }
    }, 1000);

    // delete
    _Txn.<Object[]>run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        final TransientStoreSession session = ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).getThreadSession();
        // Removes the collected duplicates 1000 per batch inside this transaction.
        RefactoringUtil.processListInBatches("ADD event duplicates clearance: removed %d ADD-event duplicates", eventDuplicatesIds, new _FunctionTypes._void_P1_E0<EntityId>() {
          public void invoke(EntityId id) {
            EntityOperations.remove(session.getEntity(id));
          }
        }, 1000);
      }
    });
    // True only when at least one duplicate was collected for removal.
    return eventDuplicatesIds.size() > 0;
  }
}
