package jetbrains.charisma.event;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.youtrack.api.events.EventTypeImpl;

/** The kind of a stored event while a transaction is handled; toPersistent gives the stored enum entity. */
public enum InMemoryEventType {
  /**
   * One constant for each EventTypeImpl kind, with the same names.
   */
  ADD(EventTypeImpl.ADD),
  REMOVE(EventTypeImpl.REMOVE),
  MODIFY_PROPERTY(EventTypeImpl.MODIFY_PROPERTY),
  MODIFY_LINK(EventTypeImpl.MODIFY_LINK),
  MODIFY_STUB(EventTypeImpl.MODIFY_STUB);

  private final EnumConst persistent;

  InMemoryEventType(EnumConst persistent) {
    this.persistent = persistent;
  }

  /** The EventType entity (EventTypeImpl) of this kind. */
  public Entity toPersistent() {
    // Fetched through the EnumConst on every call.
    return persistent.get();
  }
}
