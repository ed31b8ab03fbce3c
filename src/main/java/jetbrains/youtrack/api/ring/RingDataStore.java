package jetbrains.youtrack.api.ring;

import jetbrains.exodus.entitystore.Entity;

/** Ids of users in the hub (Ring) that the application's users come from. */
public interface RingDataStore {
  /** The user's hub id, or null when the user is not known to the hub. */
  String getUserRingId(Entity user);
}
