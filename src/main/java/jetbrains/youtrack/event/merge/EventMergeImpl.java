/*
 * Groups events by one author on one issue into a merge, folding them into cumulative events keyed
 * by target and member name. add updates the boundary events and timestamps, then hands the event
 * to the matching DirectCumulativeEvent, creating that entry when it is first seen. A REMOVE event
 * marks every link- or property-modify cumulation on the same target as annihilated. Readers get
 * the non-empty cumulations, their proxies (built once and cached) and the visible subset,
 * optionally narrowed by a filter. A static idle time, copied by the merge iterators when they are
 * constructed, limits the gap allowed between events in one merge.
 */
package jetbrains.youtrack.event.merge;

import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.api.events.EventMerge;
import jetbrains.youtrack.api.events.EventTypeImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class EventMergeImpl implements EventMerge {

  /**
   * 60 * 1000 = 60000, in the units of event timestamps. It is not final so that
   * setTimeToWaitBeforeMerge can change it, but iterators copy it at construction, so a change
   * affects only iterators created afterwards.
   */
  private static long DEFAULT_TIME_TO_WAIT_BEFORE_MERGE = 60 * 1000;
  private static final String CUMULATION_DELIMITER = "$";
  private static final String ID_DELIMITER = "#";

  protected static Log log = LogFactory.getLog(EventMergeImpl.class);

  private Entity author;
  private Entity issue;
  /**
   * Boxed so they start as null; the long getters unbox them and throw NullPointerException if
   * called before the first add.
   */
  private Long firstTimestamp = null, lastTimestamp = null;
  private Event firstEvent = null, lastEvent = null;

  /**
   * Chooses which boundary add moves: when true the first event is fixed by the first add and the
   * last follows each add; when false the last is fixed and the first follows each add.
   */
  private boolean direct;

  /**
   * One entry per cumulation id, in first-seen order; protected so that RealEventMerge can list
   * the entries in its debug output.
   */
  protected List<DirectCumulativeEvent> cEvents = ListSequence.fromList(new ArrayList<DirectCumulativeEvent>());

  public EventMergeImpl(@NotNull Entity author, Entity issue, boolean direct) {
    this.author = author;
    this.direct = direct;
    this.issue = issue;
  }

  /**
   * Joins the primary-entity ids of the two boundary events with "#", so at least one add must
   * have happened.
   */
  public String getId() {
    return getFirstEvent().getPrimaryEntity().getId() + ID_DELIMITER + getLastEvent().getPrimaryEntity().getId();
  }

  public Event getFirstEvent() {
    return firstEvent;
  }

  public Event getLastEvent() {
    return lastEvent;
  }

  @Override
  public Entity getAuthor() {
    return author;
  }

  public Entity getIssue() {
    return issue;
  }

  public long getFirstTimestamp() {
    return firstTimestamp;
  }

  @Override
  public long getLastTimestamp() {
    return lastTimestamp;
  }

  /**
   * Example: with direct true, adding e1 (t=10) then e2 (t=20) leaves first=e1/10 and last=e2/20;
   * with direct false the same calls leave first=e2/20 and last=e1/10.
   */
  public void add(Event event) {
    long timestamp = event.getTimestamp();
    if (!direct || firstEvent == null) {
      this.firstEvent = event;
      this.firstTimestamp = timestamp;
    }
    if (direct || lastEvent == null) {
      this.lastEvent = event;
      this.lastTimestamp = timestamp;
    }

    Entity type = event.getType();
    cumulateEvent(event);
    // On a REMOVE, cumulations on the same target whose type is MODIFY_LINK or MODIFY_PROPERTY are
    // annihilated; other types on that target are left alone.
    if (equalRemoveType(type, EventTypeImpl.REMOVE.get())) {
      final Entity target = event.getTarget();
      ListSequence.<DirectCumulativeEvent>fromList(cEvents).where(new IWhereFilter<DirectCumulativeEvent>() {
        public boolean accept(DirectCumulativeEvent it) {
          return equalTarget(it.getTarget(), target) && (equalLinkType(it.getType(), EventTypeImpl.MODIFY_LINK.get()) || equalPropertyType(it.getType(), EventTypeImpl.MODIFY_PROPERTY.get()));
        }
      }).visitAll(new IVisitor<DirectCumulativeEvent>() {
        public void visit(DirectCumulativeEvent it) {
          it.setAsAnnihilated();
        }
      });
    }
  }

  /**
   * Linear search by cumulation id; an unseen id gets a new entry appended to the end of cEvents
   * before the event is added to it.
   */
  private void cumulateEvent(Event event) {
    final String cumulationId = getCumulationId(event);
    DirectCumulativeEvent cEvent = ListSequence.<DirectCumulativeEvent>fromList(cEvents).findFirst(new IWhereFilter<DirectCumulativeEvent>() {
      public boolean accept(DirectCumulativeEvent it) {
        return equalCumulationId(it.getCumulationId(), cumulationId);
      }
    });
    if (cEvent == null) {
      cEvent = new DirectCumulativeEvent(cumulationId);
      ListSequence.fromList(cEvents).addElement(cEvent);
    }
    cEvent.add(event);
  }

  /**
   * Builds "<target id>$<member>", with a null member giving an empty suffix; "permittedUser" maps
   * to "permittedGroup", so both land in the same entry.
   */
  private String getCumulationId(Event event) {
    String memberName = event.getMemberName();
    // permittedUser changes are cumulated together with permittedGroup changes
    if ("permittedUser".equals(memberName)) {
      memberName = "permittedGroup";
    }
    return event.getTarget().getId().toString() + CUMULATION_DELIMITER + (memberName == null ? "" : memberName);
  }

  /**
   * Lazy view over the live list that skips empty cumulations, so it reflects adds made after it
   * was obtained.
   */
  public Iterable<? extends Event> getUnsafeEvents() {
    return ListSequence.fromList(cEvents).where(new IWhereFilter<DirectCumulativeEvent>() {
      public boolean accept(DirectCumulativeEvent it) {
        return !it.isEmpty();
      }
    });
  }

  @Override
  public List<Event> getProxyEvents() {
    // Built on the first call and then kept; later add calls do not update it, so all adds must
    // come before the first read.
    if (cachedProxyEvents == null) {
      cachedProxyEvents = Sequence.fromIterable(getUnsafeEvents()).select(new ISelector<Event, Event>() {
        public Event select(Event it) {
          return it.getCategory().createProxyEvent(it);
        }
      }).toListSequence();
    }
    return cachedProxyEvents;
  }

  public Iterable<Event> getVisibleEvents() {
    return ListSequence.fromList(getProxyEvents()).where(new IWhereFilter<Event>() {
      public boolean accept(Event it) {
        return it.isVisible();
      }
    });
  }

  public boolean isVisible() {
    return ListSequence.fromList(getProxyEvents()).any(new IWhereFilter<Event>() {
      public boolean accept(Event it) {
        return it.isVisible();
      }
    });
  }

  @Override
  public Iterable<Event> getVisibleEvents(final _FunctionTypes._return_P1_E0<? extends Boolean, ? super Event> filter) {
    return ListSequence.fromList(getProxyEvents()).where(new IWhereFilter<Event>() {
      public boolean accept(Event it) {
        return filter.invoke(it) && it.isVisible();
      }
    });
  }

  @Override
  public boolean isVisible(final _FunctionTypes._return_P1_E0<? extends Boolean, ? super Event> filter) {
    return ListSequence.fromList(getProxyEvents()).any(new IWhereFilter<Event>() {
      public boolean accept(Event it) {
        return filter.invoke(it) && it.isVisible();
      }
    });
  }

  /**
   * Null until the first getProxyEvents call fills it.
   */
  private List<Event> cachedProxyEvents = null;

  public static long getTimeToWaitBeforeMerge() {
    return DEFAULT_TIME_TO_WAIT_BEFORE_MERGE;
  }

  public static void setTimeToWaitBeforeMerge(long time) {
    // Logs only when the value actually changes and info logging is on.
    if (DEFAULT_TIME_TO_WAIT_BEFORE_MERGE != time && log.isInfoEnabled()) {
      log.info("Applying event merge idle time " + time);
    }
    DEFAULT_TIME_TO_WAIT_BEFORE_MERGE = time;
  }

  /**
   * Null-safe equality helpers with identical bodies: two nulls are equal, and null never equals a
   * non-null value.
   */
  private static boolean equalLinkType(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }

  private static boolean equalPropertyType(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }

  private static boolean equalRemoveType(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }

  private static boolean equalCumulationId(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }

  private static boolean equalTarget(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }

}
