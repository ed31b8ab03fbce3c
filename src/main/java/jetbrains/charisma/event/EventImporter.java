package jetbrains.charisma.event;

import jetbrains.exodus.entitystore.Entity;

/** Records history imported from elsewhere. */
public interface EventImporter {
  /** An imported "created" event of target (an issue or a member of it) at the given time. */
  void importAddEvent(Entity issue, Entity target, Entity author, long timestamp);
}
