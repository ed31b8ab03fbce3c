/*
 * Splits a stream of events in increasing time order into merges. Each merge starts from a pending
 * event and absorbs the following events while the author stays the same and the gap from the
 * merge's last timestamp does not exceed the idle time. The first event that breaks a merge is
 * already consumed, so it is held in firstInMergeEvent and starts the next merge. Subclasses
 * choose the merge class through createMerge.
 */
package jetbrains.youtrack.event.merge;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.api.events.EventMerge;

public abstract class MergeDirectIterator extends AbstractEventMergeIterator {

  private Event firstInMergeEvent = null;
  private final Iterator<Event> directIt;
  private long idleTime;

  public MergeDirectIterator(Iterator<Event> directIterator) {
    this.directIt = directIterator;
    this.idleTime = EventMergeImpl.getTimeToWaitBeforeMerge();
  }

  public boolean hasNext() {
    return firstInMergeEvent != null || directIt.hasNext();
  }

  public EventMerge next() {
    if (!hasNext()) throw new NoSuchElementException();

    if (firstInMergeEvent == null) {
      firstInMergeEvent = directIt.next();
    }
    EventMergeImpl pack = createMerge(firstInMergeEvent.getAuthor(), firstInMergeEvent.getIssue());
    pack.add(firstInMergeEvent);

    firstInMergeEvent = null;

    while (directIt.hasNext()) {
      Event nextEvent = directIt.next();

      // Example with idle time 60000: last timestamp 1000 and next 62000 give a gap of 61000, so a
      // new merge begins; a gap of exactly 60000 still joins.
      if (notEqual(nextEvent.getAuthor(), pack.getAuthor()) ||
          (nextEvent.getTimestamp() - pack.getLastTimestamp()) > idleTime) {
        firstInMergeEvent = nextEvent;
        break;
      }

      pack.add(nextEvent);
    }
    return pack;
  }

  //NULL SAFE NOT EQUALS
  private static boolean notEqual(Object a, Object b) {
    return (a != null ? !a.equals(b) : a != b);
  }

}
