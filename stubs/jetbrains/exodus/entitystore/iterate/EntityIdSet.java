// Stand-in for the maker's entity store: a set of entity ids.
package jetbrains.exodus.entitystore.iterate;

import jetbrains.exodus.entitystore.EntityId;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class EntityIdSet implements Iterable<EntityId> {
  private final Set<EntityId> ids = new HashSet<>();

  /** Adds the id; returns the set (to be used instead of the old reference). */
  public EntityIdSet add(EntityId id) {
    if (id != null) ids.add(id);
    return this;
  }

  public boolean remove(EntityId id) { return ids.remove(id); }

  public boolean contains(EntityId id) { return ids.contains(id); }

  public int count() { return ids.size(); }

  public boolean isEmpty() { return ids.isEmpty(); }

  public Iterator<EntityId> iterator() { return ids.iterator(); }

  public String toString() { return ids.toString(); }
}
