// Stand-in for the maker's entity store: computes a sort key from an entity.
package jetbrains.exodus.entitystore;

public interface ComparableGetter {
  Comparable select(Entity entity);
}
