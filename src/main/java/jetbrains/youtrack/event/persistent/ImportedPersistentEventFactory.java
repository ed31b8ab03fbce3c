package jetbrains.youtrack.event.persistent;

import jetbrains.exodus.entitystore.Entity;

/**
 * Creates ImportedPersistentEvent entities under a class name that matches
 * updateEventSequenceType's imported-event branch.
 */
public class ImportedPersistentEventFactory extends AbstractPersistentEventFactory<Entity> {
  protected Entity createEvent() {
    return ImportedPersistentEventImpl.constructor();
  }

  public String getPersistentEventClass() {
    return "ImportedPersistentEvent";
  }
}
