package jetbrains.charisma.event;

import jetbrains.exodus.database.TransientEntityChange;

/** Turns the changes of one entity type, at the flush of a transaction, into stored events. */
public interface ChangeHandler {
  /** The entity type handled (its subtypes too, unless another handler names them). */
  String getTypeName();

  /**
   * Called inside the flush, before constraints are checked. Events created here are committed
   * with the changes; note them in data.
   */
  void handle(TransientEntityChange change, InMemoryTransactionEventsData data, EventMarker marker);
}
