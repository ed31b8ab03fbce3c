/*
 * Wraps an event that adds or removes associated entities so that only links a subclass judges
 * visible are exposed. The event counts as visible when the filtered added links or the filtered
 * removed links are non-empty.
 */
package jetbrains.youtrack.event.security;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.api.events.EventCategory;
import jetbrains.youtrack.api.events.ProxyEventAdapter;

public abstract class AssociationProxyEvent<T extends Entity> extends ProxyEventAdapter {
  public AssociationProxyEvent(final Event event, final EventCategory category) {
    super(event, category);
  }

  /**
   * Always false, because these events describe link changes rather than property changes.
   */
  public boolean isPropertyChange() {
    return false;
  }

  public Iterable<Entity> getAddedLinks() {
    return filterVisibleLinks((Iterable<T>) event.getAddedLinks());
  }

  public Iterable<Entity> getRemovedLinks() {
    return filterVisibleLinks((Iterable<T>) event.getRemovedLinks());
  }

  /**
   * Each call re-runs the subclass filter on both sets, so an event whose added and removed links
   * are all filtered out is not visible.
   */
  public boolean isVisible() {
    return !QueryOperations.isEmpty(getAddedLinks()) || !QueryOperations.isEmpty(getRemovedLinks());
  }

  protected abstract Iterable<Entity> filterVisibleLinks(Iterable<T> links);
}
