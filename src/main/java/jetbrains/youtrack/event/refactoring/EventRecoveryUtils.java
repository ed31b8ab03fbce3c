/*
 * Repairs the persistent event history of a single issue. Some methods remove events outright,
 * either duplicates or update events, and return descriptions of what they removed. Others set or
 * clear the corrupted flag using three different checks and return counts, and
 * removeCorruptedEvents deletes whatever carries that flag. Marking and removing are separate
 * calls, so a caller can mark by several checks and then clear or remove in one step.
 */
package jetbrains.youtrack.event.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.EventTypeImpl;
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl;
import jetbrains.youtrack.event.persistent.EventMethods;
import jetbrains.youtrack.event.rollback.DebugInfoMethods;
import jetbrains.youtrack.event.rollback.IEventRollbackService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EventRecoveryUtils {
  protected static Log log = LogFactory.getLog(EventRecoveryUtils.class);

  public EventRecoveryUtils() {
  }


  /**
   * Walks the events in reverse, so for each identity mark the first event met is kept. Any later
   * event with the same mark is removed and reported as its id followed by the mark.
   */
  public static List<String> removeEventDuplicates(Entity issue) {
    Set<String> identityMarks = SetSequence.fromSet(new HashSet<String>());
    List<String> deletedEvents = ListSequence.fromList(new LinkedList<String>());
    for (Entity pEvent : Sequence.fromIterable(QueryOperations.reverse(EventMethods.getPersistentEventsDirect(issue, null)))) {
      String mark = getIdentityMark(pEvent);
      if (SetSequence.fromSet(identityMarks).contains(mark)) {
        ListSequence.fromList(deletedEvents).addElement(pEvent.toIdString() + ":" + mark);
        EntityOperations.remove(pEvent);
      } else {
        SetSequence.fromSet(identityMarks).addElement(mark);
      }
    }
    return deletedEvents;
  }

  public static List<String> removeUpdateHistory(Entity issue, boolean withLinks) {
    List<String> deletedEvents = ListSequence.fromList(new LinkedList<String>());
    for (Entity pEvent : Sequence.fromIterable(EventMethods.getAbstractPersistentEventsDirect(issue))) {
      Entity type = AssociationSemantics.getToOne(pEvent, "type");
      if (!(EntityOperations.equals(type, EventTypeImpl.ADD.get()) || EntityOperations.equals(type, EventTypeImpl.REMOVE.get()))) {
        // An event that is neither an add nor a remove is deleted, unless withLinks is false and
        // its memberName starts with "$l", in which case it is kept.
        if (withLinks || !((String) PrimitiveAssociationSemantics.get(pEvent, "memberName", String.class, null)).startsWith("$l")) {
          ListSequence.fromList(deletedEvents).addElement(deleteEvent(pEvent));
        }
      } else {
        // Add and remove events are deleted only when their target is an IssueAttachment whose
        // removed flag is true.
        Entity target = ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(pEvent, "AbstractPersistentEvent")).getTarget(pEvent);
        if (DnqUtils._instanceOf(target, "IssueAttachment") && ((Boolean) PrimitiveAssociationSemantics.get(DnqUtils.cast(target, "IssueAttachment"), "removed", Boolean.class, null))) {
          ListSequence.fromList(deletedEvents).addElement(deleteEvent(pEvent));
        }
      }
    }
    return deletedEvents;
  }

  private static String deleteEvent(Entity pEvent) {
    String id = pEvent.toIdString();
    EntityOperations.remove(pEvent);
    return id;
  }

  /**
   * Joins the target id, the timestamp and, when present, the memberName with colons. Two events
   * match only if all three agree, and an event with no memberName never matches one that has it.
   */
  private static String getIdentityMark(Entity pEvent) {
    String memberName = (String) PrimitiveAssociationSemantics.get(pEvent, "memberName", String.class, null);
    return ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(pEvent, "AbstractPersistentEvent"))
        .getTarget(pEvent).getId().toString() +
        ":" + (Long) PrimitiveAssociationSemantics.get(pEvent, "timestamp", null)
        + (memberName == null ? "" : ":" + memberName);
  }

  /**
   * One checker instance sees every event of the issue in direct order, so its verdict on an event
   * may depend on the events before it.
   */
  public static int markCorruptedEventsBreakingHistoryConsistencyByDirectPass(Entity issue) {
    DirectIssueEventAccumulationChecker checker = new DirectIssueEventAccumulationChecker();

    int corrupted = 0;
    for (Entity ape : Sequence.fromIterable(EventMethods.getAbstractPersistentEventsDirect(issue))) {
      if (checker.breaksAccumulation(ape)) {
        PrimitiveAssociationSemantics.set(ape, "corrupted", true, Boolean.class);
        corrupted++;
      }
    }
    return corrupted;
  }

  public static int markCorruptedEventsBreakingHistoryConsistencyByBackwardPass(Entity issue) {

    int corrupted = 0;
    // The rollback service picks which events to mark; this loop only flags and counts them.
    for (Entity ape : Sequence.fromIterable(((IEventRollbackService) ServiceLocator.getBean("eventRollbackService")).findCorruptedPersistentEvents(issue))) {
      PrimitiveAssociationSemantics.set(ape, "corrupted", true, Boolean.class);
      corrupted++;
    }
    return corrupted;
  }

  /**
   * Keeps the highest timestamp seen so far. An event older than that is flagged and does not
   * raise it. For timestamps 100, 300, 200, 400 only the 200 event is flagged, and equal
   * timestamps pass.
   */
  public static int markCorruptedEventsBreakingTimestampOrder(Entity issue) {
    int corrupted = 0;

    long timestamp = 0;
    for (Entity ape : Sequence.fromIterable(EventMethods.getAbstractPersistentEventsDirect(issue))) {
      long eventTimestamp = (Long) PrimitiveAssociationSemantics.get(ape, "timestamp", null);
      if (eventTimestamp < timestamp) {
        if (log.isWarnEnabled()) {
          log.warn("Found event breaking timestamp order: " + DebugInfoMethods.toDebugString(ape));
        }
        PrimitiveAssociationSemantics.set(ape, "corrupted", true, Boolean.class);
        corrupted++;
      } else {
        if (eventTimestamp > timestamp) {
          timestamp = eventTimestamp;
        }
      }
    }
    return corrupted;
  }

  public static int clearCorruptedEvents(Entity issue) {
    int unmarked = 0;
    for (Entity ape : Sequence.fromIterable(QueryOperations.query(EventMethods.getAbstractPersistentEventsDirect(issue), "AbstractPersistentEvent", new PropertyEqual("corrupted", Boolean.TRUE)))) {
      PrimitiveAssociationSemantics.set(ape, "corrupted", false, Boolean.class);
      unmarked++;
    }
    return unmarked;
  }

  public static int removeCorruptedEvents(Entity issue) {
    int removed = 0;
    // The matches are copied into a list before removal, so the loop walks a fixed snapshot rather
    // than the live query.
    for (Entity ape : Sequence.fromIterable(QueryOperations.query(EventMethods.getAbstractPersistentEventsDirect(issue), "AbstractPersistentEvent", new PropertyEqual("corrupted", Boolean.TRUE))).toListSequence()) {
      EntityOperations.remove(ape);
      removed++;
    }
    return removed;
  }

}
