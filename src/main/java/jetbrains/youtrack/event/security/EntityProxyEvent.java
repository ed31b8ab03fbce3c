/*
 * Base for events whose visibility depends on a single target entity. isVisible casts the event's
 * target to T and hands it to the subclass check.
 */
package jetbrains.youtrack.event.security;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.api.events.EventCategory;
import jetbrains.youtrack.api.events.ProxyEventAdapter;

public abstract class EntityProxyEvent<T extends Entity> extends ProxyEventAdapter {
  public EntityProxyEvent(final Event event, final EventCategory category) {
    super(event, category);
  }

  public boolean isVisible() {
    return isVisible((T) event.getTarget());
  }

  protected abstract boolean isVisible(final T target);
}
