/*
 * Builds a history item queue from the persistent events that already exist, and no other source.
 * populateWithPersistentEvents adds one item per distinct identity mark, made from target id,
 * timestamp and memberName. The issue, comment, attachment and work item hooks add nothing. The
 * delete range handed to the base class has no lower bound and ends at the id of the last existing
 * event. notNeccecaryToRecreate always returns false.
 */
package jetbrains.youtrack.event.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl;
import jetbrains.youtrack.event.rollback.DebugInfoMethods;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.Nullable;

public class RestoreEventsHistoryItemQueueBuilder extends HistoryItemQueueBuilderDetectingDeleteRange {
  protected static Log log = LogFactory.getLog(RestoreEventsHistoryItemQueueBuilder.class);

  public RestoreEventsHistoryItemQueueBuilder(String actionName) {
    super(actionName);
  }

  @Override
  @Nullable
  public Long getDeleteFrom() {
    // Null means the delete range has no lower bound.
    return null;
  }

  @Override
  @Nullable
  public Long getDeleteTill() {
    // Null when there are no persistent events. The method then returns null, so there is no upper
    // bound either.
    Entity last = QueryOperations.getLast(QueryOperations.queryGetAll("PersistentEvent"));
    if (EntityOperations.equals(last, null)) {
      if (log.isInfoEnabled()) {
        log.info(actionName + ": Last old event for delete interval didn't found - events wasn't created yet");
      }
      return null;
    } else {
      if (log.isInfoEnabled()) {
        log.info(actionName + ": Found last old event for delete interval " + DebugInfoMethods.toDebugString(last));
      }
      return ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(last, "AbstractPersistentEvent")).getId(last);
    }

  }

  /**
   * Uses two transactions: the first counts events to size the list, and the second reads them.
   * The count only sets the starting capacity, so the list still grows if the second read finds
   * more events.
   */
  private List<Entity> getPersistentEvents() {
    final Wrappers._int total = new Wrappers._int();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        total.value = QueryOperations.getSize(QueryOperations.queryGetAll("PersistentEvent"));
      }
    });
    final ArrayList<Entity> events = new ArrayList<Entity>(total.value);
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        for (Entity event : Sequence.fromIterable(QueryOperations.queryGetAll("PersistentEvent"))) {
          events.add(event);
        }
      }
    });

    return events;
  }

  /**
   * The parts are joined as plain text with no separator. A target id printed as T, timestamp 1000
   * and memberName "summary" give "T1000summary", and with a null memberName the result is
   * "T1000".
   */
  private String getIdentityMark(Entity pEvent) {
    String memberName = (String) PrimitiveAssociationSemantics.get(pEvent, "memberName", String.class, null);
    return ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(pEvent, "AbstractPersistentEvent")).getTarget(pEvent).getId().toString() + (Long) PrimitiveAssociationSemantics.get(pEvent, "timestamp", null) + (memberName == null ? "" : memberName);
  }

  @Override
  protected void populateWithPersistentEvents() {
    if (log.isInfoEnabled()) {
      log.info(actionName + ": Started to add existed events to the history item queue skiping duplicates");
    }
    final List<Entity> events = getPersistentEvents();
    if (events.isEmpty()) {
      if (log.isInfoEnabled()) {
        log.info(actionName + ": No existed events");
      }
    } else {
      // These marks are shared by every callback call, so duplicates are found across the whole
      // event list.
      final Set<String> identityMarks = SetSequence.fromSet(new HashSet<String>());
      final String msg = "Processed %d events. Speed %1.1f element/sec. Estimated finish at %s.";
      populate(msg, actionName, events, new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(Entity pEvent) {
          try {
            // Only the first event with a given mark is queued. Later events with the same mark
            // are dropped, so the order of the events list decides which one survives.
            String mark = getIdentityMark(pEvent);
            if (!(SetSequence.fromSet(identityMarks).contains(mark))) {
              // The event itself is passed in both source positions, with its own timestamp and
              // author.
              queue.add(new HistoryItem((Long) PrimitiveAssociationSemantics.get(pEvent, "timestamp", null), pEvent, pEvent, AssociationSemantics.getToOne(pEvent, "author")));
              SetSequence.fromSet(identityMarks).addElement(mark);
            }
          } catch (IllegalStateException ise) {
            if (log.isWarnEnabled()) {
              log.warn("Skip event " + DebugInfoMethods.toDebugString(pEvent) + ", " + ise.getMessage());
            }
          }
        }
      });
    }
  }

  /**
   * Empty, so issues add no items to the queue.
   */
  @Override
  protected void populateWithIssues() {
  }

  @Override
  protected void populateWithComments() {
  }

  @Override
  protected void populateWithAttachments() {
  }

  @Override
  protected void populateWithWorkItems() {
  }

  /**
   * Always false, so callers checking it never skip recreation for this builder.
   */
  @Override
  public boolean notNeccecaryToRecreate() {
    return false;
  }
}
