// Stand-in for the maker's entity store: per-type entity listener. Sync forms run inside the
// session before commit; the plain forms run after the commit.
package jetbrains.exodus.database;

import jetbrains.exodus.entitystore.Entity;

public interface IEntityListener<T extends Entity> {
  default void addedSync(T added) {}
  default void updatedSync(T old, T current) {}
  default void removedSync(T removed) {}
  default void added(T added) {}
  default void updated(T old, T current) {}
  default void removed(T removed) {}
}
