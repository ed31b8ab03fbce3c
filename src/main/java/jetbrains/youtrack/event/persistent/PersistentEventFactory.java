/*
 * Supplies the abstract event factory with new regular PersistentEvent entities and names
 * PersistentEvent as their entity class.
 */
package jetbrains.youtrack.event.persistent;

import jetbrains.exodus.entitystore.Entity;

public class PersistentEventFactory extends AbstractPersistentEventFactory<Entity>{
    @Override
    protected Entity createEvent() {
      return PersistentEventImpl.constructor();
    }

  @Override
  public String getPersistentEventClass() {
    return "PersistentEvent";
  }

}
