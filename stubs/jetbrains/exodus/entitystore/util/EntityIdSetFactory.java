// Stand-in for the maker's entity store: creates entity id sets.
package jetbrains.exodus.entitystore.util;

import jetbrains.exodus.entitystore.iterate.EntityIdSet;

public final class EntityIdSetFactory {
  private EntityIdSetFactory() {}

  public static EntityIdSet newSet() { return new EntityIdSet(); }
}
