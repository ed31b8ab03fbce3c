// Stand-in for the maker's entity store: an entity seen through the thread's transient session.
package jetbrains.exodus.database;

import jetbrains.exodus.entitystore.Entity;

public interface TransientEntity extends Entity {
  TransientEntityStore getStore();
  /** Created in the current session and not yet flushed. */
  boolean isNew();
  /** Deleted in the current session, or no longer existing. */
  boolean isRemoved();
  boolean isSaved();
  boolean isReadonly();
  Entity getPersistentEntity();
  String getDebugPresentation();
}
