// Stand-in for the maker's entity store: an iterable of entities with set operations.
package jetbrains.exodus.entitystore;

public interface EntityIterable extends Iterable<Entity> {
  boolean isEmpty();
  long size();
  long count();
  long getRoughSize();
  Entity getFirst();
  Entity getLast();
  boolean contains(Entity entity);
  int indexOf(Entity entity);
  EntityIterable take(int number);
  EntityIterable skip(int number);
  EntityIterable reverse();
  EntityIterable distinct();
  EntityIterable union(EntityIterable right);
  EntityIterable intersect(EntityIterable right);
  EntityIterable minus(EntityIterable right);
  EntityIterable concat(EntityIterable right);
  EntityIterable selectDistinct(String linkName);
  EntityIterable selectManyDistinct(String linkName);
}
