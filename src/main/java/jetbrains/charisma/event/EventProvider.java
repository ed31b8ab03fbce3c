package jetbrains.charisma.event;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.events.EventMerge;

/** An issue's history for other parts of the application. */
public interface EventProvider {
  /** The issue's history items that the current user may see and that have something to render. */
  Iterable<EventMerge> getVisibleRenderableEventMerges(Entity issue);
}
