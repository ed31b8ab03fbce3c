/*
 * Wraps persistent events that are not property changes, such as link changes and ADD records. Old
 * and new property values are always null. Added and removed links come from the persistent event
 * implementation.
 */
package jetbrains.youtrack.event.rollback;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl;

public class NonPropertyEvent extends SingleEvent {
  public NonPropertyEvent(Entity pEvent) {
    super(pEvent);
  }

  public Comparable getOldPropertyValue() {
    return null;
  }

  public Comparable getNewPropertyValue() {
    return null;
  }

  public Iterable<Entity> getRemovedLinks() {
    // Looks up the persistent class instance and asks it again on every call.
    return ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(pEvent, "AbstractPersistentEvent")).getRemovedLinks(pEvent);
  }

  public Iterable<Entity> getAddedLinks() {
    return ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(pEvent, "AbstractPersistentEvent")).getAddedLinks(pEvent);
  }

  public boolean isPropertyChange() {
    return false;
  }
}
