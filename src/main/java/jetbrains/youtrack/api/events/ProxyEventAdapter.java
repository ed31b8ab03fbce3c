/*
 * Wraps one Event and answers every Event accessor by calling the wrapped event at the moment of
 * the call, so later changes in it show through. The one exception is getCategory, which returns
 * the category given at construction. Neither constructor argument is checked, so a null event
 * makes every forwarding call throw NullPointerException.
 */
package jetbrains.youtrack.api.events;

import jetbrains.exodus.entitystore.Entity;

/**
 * An event as seen through a category: everything is read from the wrapped event, the category is
 * the given one. Subclasses narrow what the current user may see.
 */
public class ProxyEventAdapter implements Event {
  protected final Event event;
  /**
   * Stands in for the wrapped event's own category and may differ from it.
   */
  protected final EventCategory category;

  public ProxyEventAdapter(Event event, EventCategory category) {
    this.event = event;
    this.category = category;
  }

  public Long getId() { return event.getId(); }
  public String getMemberName() { return event.getMemberName(); }
  public Comparable getOldPropertyValue() { return event.getOldPropertyValue(); }
  public Comparable getNewPropertyValue() { return event.getNewPropertyValue(); }
  public Iterable<Entity> getRemovedLinks() { return event.getRemovedLinks(); }
  public Iterable<Entity> getAddedLinks() { return event.getAddedLinks(); }
  public Entity getTarget() { return event.getTarget(); }
  public Long getTimestamp() { return event.getTimestamp(); }
  public Entity getType() { return event.getType(); }
  public Entity getAuthor() { return event.getAuthor(); }
  public boolean isPropertyChange() { return event.isPropertyChange(); }
  public byte getMarker() { return event.getMarker(); }
  public Entity getPrimaryEntity() { return event.getPrimaryEntity(); }
  public Entity getSecondaryEntity() { return event.getSecondaryEntity(); }
  public Entity getIssue() { return event.getIssue(); }
  /**
   * The wrapped event's answer as is; this class adds no check of its own.
   */
  public boolean isVisible() { return event.isVisible(); }
  public Entity getProject() { return event.getProject(); }
  public EventCategory getCategory() { return category; }
  /**
   * The parent comes back as the wrapped event gives it, not wrapped in this proxy's category.
   */
  public Event getParent() { return event.getParent(); }

  /**
   * For example, an event printing as E7 prints here as Proxy(E7).
   */
  public String toString() { return "Proxy(" + event + ")"; }
}
