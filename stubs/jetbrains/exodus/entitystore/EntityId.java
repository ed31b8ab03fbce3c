// Stand-in for the maker's entity store: an entity id (type id + local id).
package jetbrains.exodus.entitystore;

public interface EntityId extends Comparable<EntityId> {
  int getTypeId();
  long getLocalId();
}
