/*
 * Removes events that the accumulation checker flags, imported events first and real ones second.
 * For each type, every event is loaded sorted by its issue, then scanned in a second transaction
 * that keeps only events whose issue has the expected sequence type and that the checker reports
 * as breaking accumulation; the collected ids are deleted in a third transaction. Any failure is
 * logged and reported as false.
 */
package jetbrains.youtrack.event.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.refactoring.RefactoringUtil;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.ComparableGetter;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.query.ComparableGetterSort;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl;
import jetbrains.youtrack.event.persistent.EventMethods;
import jetbrains.youtrack.event.persistent.EventSequenceTypeImpl;

public class ReusableRefactoringSoftRestoreHistoryConsistency extends ReusableEventRefactoring {
  /**
   * Name of the link from an event to its issue target, used as the sort key in getSortedEvents.
   */
  private static String ISSUE_LINK_NAME = AbstractPersistentEventImpl.getTargetAssociationName("Issue");

  @Override
  protected boolean doApply() {
    // Any failure, including an Error, is logged and reported as false.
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
   * Ids are collected first by findEventIdsToRemove, then deleted 1000 per batch in a separate
   * transaction, resolved through that transaction's thread session.
   */
  private void batchRemove(final String eventPerisistentType) {
    List<EntityId> idsToRemove = findEventIdsToRemove(eventPerisistentType);
    _Txn.<Object[]>run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        final TransientStoreSession session = ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).getThreadSession();
        RefactoringUtil.processListInBatches("Soft history consistency restoring: removed %d " + eventPerisistentType + "s", idsToRemove, new _FunctionTypes._void_P1_E0<EntityId>() {
          public void invoke(EntityId id) {
            EntityOperations.remove(session.getEntity(id));
          }
        }, 1000);
      }
    });
  }

  private List<Entity> getSortedEvents(final String eventPerisistentType) {
    // Sorting by the issue link puts all events of one issue next to each other in the list handed
    // to the checker.
    return ListSequence.fromIterable(QueryOperations.query(null, eventPerisistentType, ComparableGetterSort.create(null, new ComparableGetter() {
      public Entity select(Entity event) {
        return AssociationSemantics.<Entity>getToOne(event, ISSUE_LINK_NAME);
      }
    }, true))).toList();
  }

  private List<EntityId> findEventIdsToRemove(final String eventPerisistentType) {
    // One checker instance is shared by every event of this type's scan.
    final DirectIssueEventAccumulationChecker checker = new DirectIssueEventAccumulationChecker();
    final List<EntityId> idsToRemove = new ArrayList<EntityId>();
    // Holder so the list loaded in the first transaction can be read by the second.
    final Wrappers._T<List<Entity>> events = new Wrappers._T();
    
    _Txn.<Object[]>run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        events.value = getSortedEvents(eventPerisistentType);
      }
    });
    
    _Txn.<Object[]>run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        final boolean imported = eventPerisistentType.equals("ImportedPersistentEvent");
        // Imported events qualify only when their issue's sequence type is ONLY_IMPORTED; real
        // events only when it is null.
        final Entity sequenceType = imported ? EventSequenceTypeImpl.ONLY_IMPORTED.get() : null;
        RefactoringUtil.processListInBatches("Soft history consistency restoring: processed %d " + eventPerisistentType + "s", events.value, new _FunctionTypes._void_P1_E0<Entity>() {
          public void invoke(Entity entity) {
            Entity ape = DnqUtils.<Entity>cast(entity, "AbstractPersistentEvent");
            // Because && short-circuits, the checker is consulted only for events passing the
            // sequence type test; events of other issues are never shown to it.
            if (EntityOperations.equals(EventMethods.getEventSequenceType(((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(ape, "AbstractPersistentEvent")).getIssue(ape)), sequenceType) && checker.breaksAccumulation(ape)) {
              idsToRemove.add(entity.getId());
            }
          }
        }, 1000);
      }
    });
    return idsToRemove;
  }
}
