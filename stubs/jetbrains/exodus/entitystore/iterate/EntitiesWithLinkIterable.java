// Stand-in for the maker's entity store: entities of a type that have the given link set.
package jetbrains.exodus.entitystore.iterate;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;

import java.util.ArrayList;
import java.util.List;

public class EntitiesWithLinkIterable extends EntityIterableBase {
  private final int entityTypeId;
  private final int linkId;

  public EntitiesWithLinkIterable(PersistentStoreTransaction txn, int entityTypeId, int linkId) {
    super(txn);
    this.entityTypeId = entityTypeId;
    this.linkId = linkId;
  }

  protected List<Entity> list() {
    List<Entity> r = new ArrayList<>();
    for (Entity e : txn.findWithLinks(txn.getStore().getEntityType(entityTypeId), txn.getStore().getLinkName(linkId))) r.add(e);
    return r;
  }
}
