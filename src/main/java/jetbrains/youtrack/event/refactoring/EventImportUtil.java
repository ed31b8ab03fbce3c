/*
 * Rebuilds and prunes PersistentEvent entities during event refactoring. The delete methods remove
 * events in packs through RefactoringUtil, either all of them or an id range. The recreate and
 * import methods drain a priority queue of history items from a queue builder and convert each
 * item into a persistent event. Before converting, they read the guest user in a short
 * transaction, then mark the current thread as ignored by the rule engine and the event issue
 * listener until a finally block unmarks it. recreatePersistentEvents also reads a delete range
 * from its builder first, and deletes that range once conversion ends.
 */
package jetbrains.youtrack.event.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.PriorityQueue;

import jetbrains.charisma.event.EventIssueListener;
import jetbrains.charisma.refactoring.RefactoringUtil;
import jetbrains.charisma.service.UserService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.StoreTransaction;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.application.RuleEngine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EventImportUtil {
  protected static Log log = LogFactory.getLog(EventImportUtil.class);

  /**
   * Counts every PersistentEvent once, inside one transaction, and hands that total to
   * RefactoringUtil.doUnit. With zero events nothing is deleted and only an info line is logged.
   */
  public static void deleteAllPeristentEvents(final String actionName) {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        final int total = QueryOperations.getSize(QueryOperations.queryGetAll("PersistentEvent"));
        if (total > 0) {
          if (log.isInfoEnabled()) {
            log.info(actionName + ": Started to delete old persistent events");
          }

          String msgTemplate = "Deleted old persistent events %d. Speed %1.1f element/sec.";
          RefactoringUtil.doUnit(msgTemplate, total, new _FunctionTypes._return_P1_E0<Integer, Integer>() {
            @Override
            public Integer invoke(Integer packSize) {
              int processed = 0;
              // Each call queries from the start again and takes the first packSize events, since
              // the events removed by earlier calls are gone.
              for (Entity item : Sequence.fromIterable(QueryOperations.take(QueryOperations.queryGetAll("PersistentEvent"), packSize))) {
                EntityOperations.remove(item);
                ++processed;
              }
              return processed;
            }
          }, actionName);
        } else {
          if (log.isInfoEnabled()) {
            log.info(actionName + ": No persistent events to remove");
          }
        }
      }
    });
  }

  /**
   * Removes PersistentEvent entities whose ids fall in the range from fromId to tillId, pack by
   * pack. A null tillId means there is nothing to delete, and the method returns at once. A null
   * fromId starts the range at 0.
   */
  public static void deletePeristentEvents(final String actionName, final Long fromId, final Long tillId) {
    if (tillId == null) {
      if (log.isInfoEnabled()) {
        log.info(actionName + ": No persistent events to remove");
      }
      return;
    }
    final long fromEventId = (fromId == null ? 0 : fromId);
    // Keeps the range non-empty when the bounds are swapped: fromId 500 and tillId 200 give the
    // range 500..500.
    final long tillEventId = Math.max(fromEventId, tillId);
    if (log.isInfoEnabled()) {
      log.info(actionName + ": Started to delete old persistent events in id range [" + fromEventId + ".." + tillEventId + "]");
    }

    String msgTemplate = "Deleted old persistent events %d. Speed %1.1f element/sec.";
    RefactoringUtil.doUnitTransactionalNew(msgTemplate, -1, new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      @Override
      public Integer invoke(Integer packSize) {
        int processed = 0;
        // findIds runs again in the current session on each call, so the packs advance as earlier
        // events are removed.
        StoreTransaction storeTransaction = DnqUtils.getCurrentTransientSession();
        EntityIterable events = storeTransaction.findIds("PersistentEvent", fromEventId, tillEventId);
        for (Entity item : Sequence.fromIterable(QueryOperations.take(events, packSize))) {
          EntityOperations.remove(item);
          ++processed;
        }
        return processed;
      }
    }, actionName, 10000);
  }

  /**
   * The builder's delete range runs from 0 to the id of the last existing PersistentEvent, so
   * recreation ends by deleting the events up to that id.
   */
  public static void recreateAllPersistentEvents(final String actionName) {
    FixingHolesHistoryItemQueueBuilder qb = new FixingHolesHistoryItemQueueBuilder(actionName);
    qb.populate();
    recreatePersistentEvents(actionName, qb);
  }

  public static void recreatePersistentEvents(final String actionName, final HistoryItemQueueBuilderDetectingDeleteRange qb) {
    final PriorityQueue<AbstracrtHistoryItem> queue = qb.toQueue();
    final EventIssueListener localEventIssueListner = (EventIssueListener) ServiceLocator.getBean("eventIssueListener");
    final Wrappers._T<Entity> guest = new Wrappers._T();
    final Wrappers._T<Long> firstDeleteEventId = new Wrappers._T<Long>();
    final Wrappers._T<Long> lastDeleteEventId = new Wrappers._T<Long>();
    // The delete bounds are read before any history item is converted, so they reflect only the
    // events that existed before new ones are created.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        guest.value = ((UserService) ServiceLocator.getBean("userService")).checkGuest();
        firstDeleteEventId.value = qb.getDeleteFrom();
        lastDeleteEventId.value = qb.getDeleteTill();
      }
    });

    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    // The thread is marked as ignored on both the rule engine and the listener while events are
    // created. The finally block undoes both marks, so a failure does not leave the thread
    // ignored.
    localEventIssueListner.addIgnoreThread();
    try {
      String msgTemplate = "Converted %d history items into events. Speed %1.1f element/sec";
      RefactoringUtil.doUnitTransactionalNew(msgTemplate, -1, new _FunctionTypes._return_P1_E0<Integer, Integer>() {
        @Override
        public Integer invoke(final Integer packSize) {
          int processedInUnit;
          // Converts at most packSize items per unit and returns how many it converted. Once the
          // queue is empty it returns 0.
          for (processedInUnit = 0; !queue.isEmpty() && processedInUnit < packSize; ++processedInUnit) {
            AbstracrtHistoryItem historyItem = queue.poll();
            historyItem.convertToPersistentEvent(localEventIssueListner, guest.value);
          }
          return processedInUnit;
        }
      }, actionName, 10000);
      // Reached only if conversion did not throw, so the old events stay when conversion fails.
      deletePeristentEvents(actionName, firstDeleteEventId.value, lastDeleteEventId.value);
    } finally {
      localEventIssueListner.removeIgnoreThread();
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    }
  }


  /**
   * Returns historyUpdated, or the issue's updated value when historyUpdated is unset. Returns
   * null when both are unset.
   */
  public static Long getHistoryUpdated(Entity issue) {
    Object updated = PrimitiveAssociationSemantics.get(issue, "historyUpdated", null);
    return (Long) (updated == null ? PrimitiveAssociationSemantics.get(issue, "updated", null) : updated);
  }

  public static Entity getHistoryUpdatedBy(Entity issue) {
    return DnqUtils.cast(AssociationSemantics.getToOne(issue, "updatedBy"), "User");
  }

  /**
   * Runs the same conversion as recreatePersistentEvents, but the queue comes from
   * ImportedHistoryItemQueueBuilder and no events are deleted afterwards.
   */
  public static void createMissedImportedPersistentEvents(final String actionName) {
    final AbstractHistoryItemQueueBuilder qb = new ImportedHistoryItemQueueBuilder(actionName);
    qb.populate();
    final PriorityQueue<AbstracrtHistoryItem> queue = qb.toQueue();
    final EventIssueListener localEventIssueListner = (EventIssueListener) ServiceLocator.getBean("eventIssueListener");
    final Wrappers._T<Entity> guest = new Wrappers._T();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        guest.value = ((UserService) ServiceLocator.getBean("userService")).checkGuest();
      }
    });

    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    localEventIssueListner.addIgnoreThread();
    try {
      String msgTemplate = "Converted %d history items into events. Speed %1.1f element/sec";
      RefactoringUtil.doUnitTransactionalNew(msgTemplate, -1, new _FunctionTypes._return_P1_E0<Integer, Integer>() {
        @Override
        public Integer invoke(final Integer packSize) {
          int processedInUnit;
          for (processedInUnit = 0; !queue.isEmpty() && processedInUnit < packSize; ++processedInUnit) {
            AbstracrtHistoryItem historyItem = queue.poll();
            historyItem.convertToPersistentEvent(localEventIssueListner, guest.value);
          }
          return processedInUnit;
        }
      }, actionName, 10000);
    } finally {
      localEventIssueListner.removeIgnoreThread();
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    }
  }
}
