package jetbrains.youtrack.api.events;

import jetbrains.exodus.entitystore.Entity;

/**
 * One change in an issue's history as the readers of the history see it: a stored event, a value
 * reconstructed from one, or a synthetic event (issue created, comment added). Values left
 * unannotated: most of them are null for some kinds of event.
 */
public interface Event {
  /** Id of the stored event (its local id), 0 for synthetic events. */
  Long getId();

  /** The changed property or link; null for events about a whole entity (ADD, REMOVE). */
  String getMemberName();

  /**
   * Null for synthetic events (AbstractDummyEvent), as is the new value.
   */
  Comparable getOldPropertyValue();

  Comparable getNewPropertyValue();

  /**
   * Empty, not null, for synthetic events, as are the added links.
   */
  Iterable<Entity> getRemovedLinks();

  Iterable<Entity> getAddedLinks();

  /** The changed entity (issue, comment, attachment, ...). */
  Entity getTarget();

  Long getTimestamp();

  /** One of the EventType enum entities (EventTypeImpl). */
  Entity getType();

  Entity getAuthor();

  boolean isPropertyChange();

  /**
   * Zero for synthetic events.
   */
  byte getMarker();

  /** The stored event entity behind this event, if any. */
  Entity getPrimaryEntity();

  Entity getSecondaryEntity();

  Entity getIssue();

  /** Whether the current user may see this event. */
  boolean isVisible();

  /** The issue's project at the time of the event, where known. */
  Entity getProject();

  EventCategory getCategory();

  /** The event this one was derived from, if any. */
  Event getParent();
}
