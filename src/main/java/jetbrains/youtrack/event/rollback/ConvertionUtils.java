/*
 * Rebuilds, per issue, the list of Events describing its history by reading persistent events
 * newest first and replaying them backwards. Both public methods select events, by timestamp or by
 * id, and hand them to convertInMemory; a negative till there disables the time cutoff. Per-target
 * snapshots start from current values, and each property change rolls its snapshot back, so events
 * must arrive newest first for old and new values to line up.
 */
package jetbrains.youtrack.event.rollback;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.StoreTransaction;
import jetbrains.exodus.query.PropertyRange;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.api.events.EventCategory;
import jetbrains.youtrack.api.events.EventTypeImpl;
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConvertionUtils {

  protected static Log log = LogFactory.getLog(ConvertionUtils.class);

  /**
   * @param from timestamp epochMillis
   * @param till timestamp epochMillis
   * @return map of all events from db converted to Events tail for issues
   * Low level method returns whole event sequence.
   */
  public static Map<Entity, List<Event>> getIssueReversedRealEvents(long from, long till) {
    // Selects events with timestamp at or after from, with no upper bound. The order is reversed
    // so the newest come first. The till cutoff is applied per event later, so snapshots still
    // roll back through events newer than till.
    Iterable<Entity> reversed = QueryOperations.<Entity>reverse(QueryOperations.<Entity>query(null, "PersistentEvent", new PropertyRange("timestamp", from, PrimitiveAssociationSemantics.<Long>positiveInfinity(Long.class))));

    return convertInMemory(reversed, till);
  }

  /**
   * Low level method returns whole event sequence.
   *
   * @param fromId from events id
   * @return map of events from db to events tail for issues with id >= fromId;
   */
  public static Map<Entity, List<Event>> getIssueReversedRealEvents(long fromId) {
    StoreTransaction storeTransaction = DnqUtils.getCurrentTransientSession();
    // Takes every event id from fromId upward in the current transient session; till of -1 means
    // nothing is filtered by time.
    EntityIterable events = storeTransaction.findIds("PersistentEvent", fromId, Long.MAX_VALUE);
    Iterable<Entity> reversed = QueryOperations.<Entity>reverse(events);

    return convertInMemory(reversed, -1);
  }

  private static Map<Entity, List<Event>> convertInMemory(Iterable<Entity> reversed, long till) {
    // Reversed event tails grouped by issue.
    Map<Entity, List<Event>> groupedEvents = MapSequence.fromMap(new HashMap<Entity, List<Event>>());
    // Property state for each target as of the event being processed, moved one event back at a
    // time.
    Map<Entity, EntityPropertiesHistorySnapshot> snapshots = MapSequence.fromMap(new HashMap<Entity, EntityPropertiesHistorySnapshot>());
    // The issue's project at the point reached in the backwards walk, set from project-category
    // events.
    Map<Entity, Entity> currentProjects = MapSequence.fromMap(new HashMap<Entity, Entity>());

    if (till < 0) {
      // no time limit: materialize the events and log progress
      reversed = Sequence.fromIterable(reversed).<Entity>toListSequence();
      if (log.isInfoEnabled()) {
        log.info("Amount of events to be processed by durability: " + QueryOperations.getSize(reversed));
      }
    }
    int processedIssues = 0;

    for (Entity pe : Sequence.fromIterable(reversed)) {
      // With no cutoff the timestamp is not read and time stays -1, so the till checks below never
      // skip.
      long time = till < 0 ? -1 : (Long) PrimitiveAssociationSemantics.get(pe, "timestamp", null);
      Entity issue = ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(pe, "AbstractPersistentEvent")).getIssue(pe);
      // Events without an issue are skipped entirely, and their target snapshot is not rolled
      // back.
      if (EntityOperations.equals(issue, null)) {
        continue;
      }
      List<Event> issueTailEvents = MapSequence.fromMap(groupedEvents).get(issue);
      if (issueTailEvents == null) {
        // An issue is counted when its first event is seen, and progress is logged at every tenth
        // issue.
        processedIssues++;
        if (processedIssues % 10 == 0 && log.isInfoEnabled()) {
          log.info("Issues processed by durability: " + processedIssues);
        }
        issueTailEvents = ListSequence.<Event>fromList(new ArrayList<Event>());
        MapSequence.fromMap(groupedEvents).put(issue, issueTailEvents);
      }

      Entity target = ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(pe, "AbstractPersistentEvent")).getTarget(pe);
      EntityPropertiesHistorySnapshot snapshot = MapSequence.fromMap(snapshots).get(target);
      if (snapshot == null) {
        snapshot = new EntityPropertiesHistorySnapshot(target);
        MapSequence.fromMap(snapshots).put(target, snapshot);
      }

      SingleEvent finalEvent;
      // At an ADD event the snapshot holds the values the entity was created with, and each
      // non-null value is emitted as a change from null. Example: a snapshot with summary "A" and
      // priority null gives one event, summary null to "A".
      if (EntityOperations.equals(AssociationSemantics.getToOne(pe, "type"), EventTypeImpl.ADD.get())) {
        // Skip non-current events to avoid back-in-time events

        AddEventMultiplyIterator addIterator = new AddEventMultiplyIterator(pe, snapshot);
        while (addIterator.hasNext()) {
          Event addEvent = addIterator.next();
          if (till >= 0 && time > till) {
            // @Note that we can not skip whole iteration, because of that we should not "extract" ADD event without cheking the time.
            continue;
          }

          ListSequence.<Event>fromList(issueTailEvents).addElement(addEvent);
        }

        // The ADD record itself follows its expanded property events in the issue's list.
        finalEvent = new NonPropertyEvent(pe);
      } else if (((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(pe, "AbstractPersistentEvent")).isPropertyChange(pe)) {
        // Rolling back rewrites the snapshot to the value before this event. It runs even for
        // events past till, which is why the cutoff check comes after it.
        finalEvent = snapshot.rollback(pe);
      } else {
        finalEvent = new NonPropertyEvent(pe);
        // The removed link of a project move is the project before the move, and it becomes
        // current for older events. Example: a move from P1 to P2 sets P1 for every custom-field
        // event met after it in the walk. Events newer than the last move get no project.
        if (((EventCategory) ServiceLocator.getBean("projectCategory")).match(finalEvent)) {
          MapSequence.fromMap(currentProjects).put(issue, DnqUtils.<Entity>cast(QueryOperations.getFirst(((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(pe, "AbstractPersistentEvent")).getRemovedLinks(pe)), "Project"));
        }
      }

      // Skip non-current events to avoid back-in-time events
      if (till >= 0 && time > till) {
        continue;
      }

      if (((EventCategory) ServiceLocator.getBean("customFieldCategory")).match(finalEvent)) {
        // The project is null when no project move has been seen yet for the issue.
        finalEvent.setProject(MapSequence.fromMap(currentProjects).get(issue));
      }

      ListSequence.<Event>fromList(issueTailEvents).addElement(finalEvent);
    }
    // Logs the final count unless the last tenth-issue message already reported it.
    if (processedIssues % 10 != 0 && log.isInfoEnabled()) {
      log.info("Issues processed by durability: " + processedIssues);
    }


    // Each issue's list is ordered newest first.
    return groupedEvents;
  }
}
