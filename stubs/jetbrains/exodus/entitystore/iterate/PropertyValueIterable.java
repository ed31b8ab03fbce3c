// Stand-in for the maker's entity store: entities of a type whose property equals a value.
package jetbrains.exodus.entitystore.iterate;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;

import java.util.ArrayList;
import java.util.List;

public class PropertyValueIterable extends EntityIterableBase {
  private final int entityTypeId;
  private final int propertyId;
  private final Comparable value;

  public PropertyValueIterable(PersistentStoreTransaction txn, int entityTypeId, int propertyId, Comparable value) {
    super(txn);
    this.entityTypeId = entityTypeId;
    this.propertyId = propertyId;
    this.value = value;
  }

  protected List<Entity> list() {
    List<Entity> r = new ArrayList<>();
    for (Entity e : txn.find(txn.getStore().getEntityType(entityTypeId), txn.getStore().getPropertyName(propertyId), value)) r.add(e);
    return r;
  }
}
