/*
 * Base for iterators over EventMerge values. Subclasses supply hasNext, next and a factory that
 * builds a merge from a begin issue to a target issue, and removal is always refused.
 */
package jetbrains.youtrack.event.merge;

import java.util.Iterator;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.events.EventMerge;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractEventMergeIterator implements Iterator<EventMerge> {

  public abstract EventMergeImpl createMerge(@NotNull Entity beginIssue, Entity toIssue);

  @Override
  public void remove() {
    throw new UnsupportedOperationException("You can not remove event from event sequence.");
  }
}
