// Stand-in for the maker's entity store: the persistent (committed) level.
package jetbrains.exodus.entitystore;

public interface PersistentEntityStore extends EntityStore {
  StoreTransaction beginTransaction();
  StoreTransaction getCurrentTransaction();
  void executeInTransaction(StoreTransactionalExecutable executable);
  void executeInExclusiveTransaction(StoreTransactionalExecutable executable);
  <T> T computeInTransaction(StoreTransactionalComputable<T> computable);
  Entity getEntity(EntityId id);
  int getEntityTypeId(String entityType, boolean allowCreate);
  String getEntityType(int entityTypeId);
}
