/*
 * Splits a newest-first event stream into merges by walking back in time. A merge grows while each
 * older event has the same author and lies within the idle time of its newer neighbour, so the gap
 * is measured between neighbours and not from the start of the merge. hasNext pre-reads one event
 * into lastInMergeEvent. Events are collected newest first in a reused buffer, then added to the
 * merge oldest first, and the buffer is cleared.
 */
package jetbrains.youtrack.event.merge;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.api.events.EventMerge;

import org.jetbrains.annotations.NotNull;

public abstract class MergeReverseIterator extends AbstractEventMergeIterator {

  private Event lastInMergeEvent = null;
  private final Iterator<Event> reverseIt;
  private ArrayList<Event> buffer;
  private long idleTime;

  public MergeReverseIterator(Iterator<Event> reverseIterator) {
    this.reverseIt = reverseIterator;
    this.buffer = new ArrayList<Event>();
    this.idleTime = EventMergeImpl.getTimeToWaitBeforeMerge();
  }

  public boolean hasNext() {
    if (lastInMergeEvent == null && reverseIt.hasNext()) {
      lastInMergeEvent = reverseIt.next();
    }
    return lastInMergeEvent != null;
  }

  public EventMerge next() {
    if (!hasNext()) throw new NoSuchElementException();

    Entity author = lastInMergeEvent.getAuthor();
    Entity issue = lastInMergeEvent.getIssue();
    buffer.add(lastInMergeEvent);
    long newerEventTime = lastInMergeEvent.getTimestamp(), olderEventTime;
    lastInMergeEvent = null;

    while (reverseIt.hasNext()) {
      Event olderEvent = reverseIt.next();
      olderEventTime = olderEvent.getTimestamp();

      // Example with idle time 60000: timestamps 200000, 150000 and 95000 give gaps of 50000 and
      // 55000, so all three form one merge even though they span 105000.
      if (notEqual(olderEvent.getAuthor(), author)
          || (newerEventTime - olderEventTime) > idleTime) {
        lastInMergeEvent = olderEvent;
        break;
      }

      buffer.add(olderEvent);
      newerEventTime = olderEventTime;
    }
    return createMerge(author, issue, buffer);
  }

  private EventMergeImpl createMerge(@NotNull final Entity author, Entity issue, ArrayList<Event> reverseEvents) {
    EventMergeImpl pack = createMerge(author, issue);

    // Walks the buffer from its end, so the oldest event is added first.
    for (int i = reverseEvents.size() - 1; i >= 0; i--) {
      pack.add(buffer.get(i));
    }

    // The buffer is shared across next calls, so it must be emptied before the next merge fills
    // it.
    buffer.clear();
    return pack;
  }

  //NULL SAFE NOT EQUALS
  private static boolean notEqual(Object a, Object b) {
    return (a != null ? !a.equals(b) : a != b);
  }

}
