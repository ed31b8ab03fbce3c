// Stand-in for the maker's entity store: a transaction (read/write access, finders, commit/revert).
package jetbrains.exodus.entitystore;

public interface StoreTransaction {
  EntityStore getStore();
  Entity newEntity(String entityType);
  Entity getEntity(EntityId id);
  EntityId toEntityId(String representation);
  EntityIterable getAll(String entityType);
  EntityIterable find(String entityType, String propertyName, Comparable value);
  EntityIterable find(String entityType, String propertyName, Comparable minValue, Comparable maxValue);
  EntityIterable findWithLinks(String entityType, String linkName);
  /** Entities of the type whose local id lies in [from, to]. */
  EntityIterable findIds(String entityType, long from, long to);
  boolean flush();
  void revert();
  boolean commit();
  void abort();
  boolean isFinished();
}
