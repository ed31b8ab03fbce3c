// Stand-in for the maker's entity store: a transient session (one per thread); flush commits.
package jetbrains.exodus.database;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.StoreTransaction;

public interface TransientStoreSession extends StoreTransaction {
  TransientEntityStore getStore();
  TransientEntity newEntity(String entityType);
  /** Wraps an existing (persistent) entity into this session. */
  TransientEntity newEntity(Entity persistentEntity);
  TransientEntity getEntity(EntityId id);
  StoreTransaction getPersistentTransaction();
  TransientChangesTracker getChangesTracker();
  boolean isOpened();
  /** Discards changes without closing; flush commits them. */
  void revert();
}
