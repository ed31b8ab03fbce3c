/*
 * Builds REST views of persisted events. It reads persistent event entities and turns each into a
 * rollback SingleEvent via createSingleEvent. It then wraps that in an IssueEvent, DetailedEvent
 * or CompactEvent. For property changes, createSingleEvent rebuilds the value as of that event by
 * starting from the target's current value and rolling back through newer events of the same
 * member. Every public result is a materialised list, so all entity lookups happen inside the
 * call.
 */
package jetbrains.youtrack.event.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.StoreTransaction;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl;
import jetbrains.youtrack.event.persistent.EventMethods;
import jetbrains.youtrack.event.rollback.NonPropertyEvent;
import jetbrains.youtrack.event.rollback.PropertyEvent;
import jetbrains.youtrack.event.rollback.SingleEvent;

public class EventsRestUtils {
  private EventsRestUtils() {
  }

  /*package*/ static List<IssueEvent> eventsFor(final Entity issue) {
    // With a null issue, every AbstractPersistentEvent is scanned and only those whose target is
    // an Issue are kept. Otherwise only the issue's direct events are used. Either way, each event
    // becomes an IssueEvent.
    return Sequence.<Entity>fromIterable((EntityOperations.equals(issue, null) ? Sequence.<Entity>fromIterable(QueryOperations.queryGetAll("AbstractPersistentEvent")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return DnqUtils._instanceOf(((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(it, "AbstractPersistentEvent")).getTarget(it), "Issue");
      }
    }) : EventMethods.getPersistentEventsDirect(issue, null))).select(new ISelector<Entity, IssueEvent>() {
      public IssueEvent select(Entity pe) {
        return new IssueEvent(createSingleEvent(pe));
      }
    }).toListSequence();
  }

  /*package*/ static List<Event> findEvents(final Long from, final Integer maxResults, final Boolean compact) {
    // Events are chosen by entity id range on the PersistentEvent type, not by timestamp. For
    // example, from=500 with no maxResults returns up to 100 events with ids from 500 upward.
    StoreTransaction storeTransaction = DnqUtils.getCurrentTransientSession();

    EntityIterable eventIterable = storeTransaction.findIds("PersistentEvent", from != null ? from : 0L, Long.MAX_VALUE);
    eventIterable = eventIterable.take(maxResults != null ? maxResults : 100);

    // createSingleEvent runs for each entity only when one of the branches below materialises its
    // list.
    final Iterable<jetbrains.youtrack.api.events.Event> events = Sequence.<Entity>fromIterable(eventIterable).select(new ISelector<Entity, jetbrains.youtrack.api.events.Event>() {
      public jetbrains.youtrack.api.events.Event select(Entity pe) {
        return createSingleEvent(pe);
      }
    });
    // Only an explicit true selects the compact form; null and false both fall through to the full
    // form.
    if (compact != null && compact) {
      return Sequence.<jetbrains.youtrack.api.events.Event>fromIterable(events).<Event>select(new ISelector<jetbrains.youtrack.api.events.Event, Event>() {
        public Event select(jetbrains.youtrack.api.events.Event it) {
          return new CompactEvent(it);
        }
      }).toListSequence();
    }

    return Sequence.<jetbrains.youtrack.api.events.Event>fromIterable(events).<Event>select(new ISelector<jetbrains.youtrack.api.events.Event, Event>() {
      public Event select(jetbrains.youtrack.api.events.Event it) {
        // Events whose target is an Issue get the issue id and project key; all other events
        // become a plain DetailedEvent.
        return (DnqUtils._instanceOf(it.getTarget(), "Issue") ? new IssueEvent(it) : new DetailedEvent(it));
      }
    }).toListSequence();
  }

  /**
   * For a property change, the value right after this event is rebuilt as follows. Start from the
   * target's current value, read as a blob string when memberName is a blob, else as a property.
   * Then roll it back once through each newer event on the same member. Worked example: the
   * current value is C, with event 10 (A→B) and event 20 (B→C). For event 10, event 20 rolls C
   * back to B, and event 10 stops the loop. That gives new=B, and applying event 10 once more
   * gives old=A.
   */
  public static SingleEvent createSingleEvent(Entity ape) {
    if (((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(ape, "AbstractPersistentEvent")).isPropertyChange(ape)) {
      Entity target = ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(ape, "AbstractPersistentEvent")).getTarget(ape);
      String memberName = (String) PrimitiveAssociationSemantics.get(ape, "memberName", String.class, null);
      long id = ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(ape, "AbstractPersistentEvent")).getId(ape);
      boolean isBlob = target.getBlobNames().contains(memberName);
      Comparable newPropertyValue = (isBlob ? target.getBlobString(memberName) : target.getProperty(memberName));
      // roll the current value back through the later events of the same member
      for (Entity pe : Sequence.fromIterable(QueryOperations.reverse(QueryOperations.query(EventMethods.getPersistentEventsDirect(target, null), "PersistentEvent", new PropertyEqual("memberName", memberName))))) {
        // The break assumes the reversed sequence runs from the highest id down, so every event at
        // or before this one is skipped.
        if (((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(pe, "AbstractPersistentEvent")).getId(pe) <= id) {
          break;
        }
        newPropertyValue = ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(pe, "AbstractPersistentEvent")).getOldPropertyValue(newPropertyValue, pe);
      }
      Comparable oldPropertyValue = ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(ape, "AbstractPersistentEvent")).getOldPropertyValue(newPropertyValue, ape);
      return new PropertyEvent(ape, memberName, oldPropertyValue, newPropertyValue, AssociationSemantics.getToOne(ape, "type"));
    } else {
      // Any event that is not a property change is wrapped as it is, without value reconstruction.
      return new NonPropertyEvent(ape);
    }
  }
}
