package jetbrains.charisma.plugins;

import jetbrains.exodus.entitystore.Entity;

/** Told when one user is merged into another or deleted, to move what the user owns. */
public interface UserMergeHandler {
  void userMerged(Entity from, Entity into);

  /**
   * Called with the removed user and the user named as its successor.
   */
  void userDeleted(Entity deleted, Entity successor);

  /** Handlers run in ascending priority. */
  Integer priority();
}
