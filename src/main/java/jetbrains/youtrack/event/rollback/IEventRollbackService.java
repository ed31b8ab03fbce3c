package jetbrains.youtrack.event.rollback;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.events.Event;

import org.jetbrains.annotations.NotNull;

/**
 * Rebuilds an issue's change history in memory, from the most recent event to the earliest.
 */
public interface IEventRollbackService {


  /**
   * Returns from the most recent to the earliest the modifications collection
   * decribing all the changes that happened during the life shpan of the issue.
   *
   * @param issue - the issue entity;
   * @return - the sequence of all changes events as {@link jetbrains.youtrack.api.events.Event} objects
   *           represented in a straight/reversed order: from the most recent to the earliest.
   */
  Iterable<Event> reconstructInMemoryReversedEvents(@NotNull Entity issue);

  /**
   *
   * @param issue - issue entity
   * @param fromId - local id of the first event
   * @param toId   - local id of the last event
   * @param author - author of the events
   */
  Iterable<Event> reconstructInMemoryReversedRealEvents(@NotNull Entity issue, @NotNull Long fromId, @NotNull Long toId, @NotNull Entity author);


  /**
   * Same as the per-issue reconstruction, but limited to changes of the named member.
   */
  Iterable<Event> reconstructInMemoryReversedEvents(@NotNull Entity issue, @NotNull String memberName);

  /**
   * Finds the corrupted persistent events of the issue.
   */
  Iterable<Entity> findCorruptedPersistentEvents(@NotNull Entity issue);

}
