package jetbrains.youtrack.api.events;

import jetbrains.exodus.entitystore.Entity;

/**
 * A kind of change (summary, comments, links, a custom field, ...): decides whether an event
 * belongs to it and how such events are rendered, secured and shown as activities.
 */
public interface EventCategory {
  /** Stable id, used by clients to select categories. */
  String getId();

  /**
   * Display name; AbstractEventCategory takes it from its constructor.
   */
  String getName();

  boolean match(Event e);

  /** Renderer for the old HTML history, or null when this category is not rendered there. */
  EventRenderer getRenderer(Event e);

  /** The event as the current user may see it. */
  Event createProxyEvent(Event e);

  /** The changed entity as a REST entity, or null. */
  Object wrapTarget(Entity target);

  /** An added or removed linked entity as a REST value, or null. */
  Object wrapLink(Entity linkedEntity);

  /** The REST activity item of the event, or null for the generic one. */
  Object createActivity(Event e);
}
