// Stand-in for the maker's entity store: a transaction over the committed data. Changes are kept
// as working copies (with the state at first touch) until commit/flush; revert discards them.
package jetbrains.exodus.entitystore;

import jetbrains.exodus.entitystore.iterate.EntityIterableBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

public class PersistentStoreTransaction implements StoreTransaction {
  private final PersistentEntityStoreImpl store;
  private final Map<EntityId, EntityData> working = new LinkedHashMap<>();
  private final Map<EntityId, EntityData> originals = new HashMap<>();
  private final Set<EntityId> created = new LinkedHashSet<>();
  private final Set<EntityId> deleted = new LinkedHashSet<>();
  private boolean finished;

  public PersistentStoreTransaction(PersistentEntityStoreImpl store) {
    this.store = store;
  }

  public PersistentEntityStoreImpl getStore() { return store; }

  // ---- data access by id

  public EntityData read(EntityId id) {
    if (deleted.contains(id)) return null;
    EntityData d = working.get(id);
    // This falls back to the live committed data, so commits made by other threads appear in the
    // middle of a transaction; Xodus reads from the snapshot taken when the transaction began.
    return d != null ? d : store.committed(id);
  }

  public EntityData write(EntityId id) {
    if (deleted.contains(id)) throw new IllegalStateException("Entity " + id + " is removed");
    EntityData d = working.get(id);
    if (d == null) {
      EntityData c = store.committed(id);
      if (c == null) throw new IllegalStateException("Entity " + id + " does not exist");
      originals.put(id, c);
      d = c.copy();
      working.put(id, d);
    }
    return d;
  }

  public boolean delete(EntityId id) {
    if (read(id) == null) return false;
    write(id);
    deleted.add(id);
    return true;
  }

  public boolean isNew(EntityId id) { return created.contains(id) && !deleted.contains(id); }

  public boolean isRemoved(EntityId id) { return read(id) == null; }

  /** Ids changed, created or deleted in this transaction, in the order of first touch. */
  public List<EntityId> getTouchedIds() {
    LinkedHashSet<EntityId> r = new LinkedHashSet<>(working.keySet());
    r.addAll(deleted);
    return new ArrayList<>(r);
  }

  public boolean isCreated(EntityId id) { return created.contains(id); }

  public boolean isDeleted(EntityId id) { return deleted.contains(id); }

  /** The committed state at first touch (null for entities created here). */
  public EntityData getOriginal(EntityId id) { return originals.get(id); }

  public EntityData getWorking(EntityId id) { return working.get(id); }

  // ---- creation

  public PersistentEntity newEntity(String entityType) {
    PersistentEntityId id = store.nextId(entityType);
    working.put(id, new EntityData(id, entityType));
    created.add(id);
    return new PersistentEntity(store, id);
  }

  /** Makes sure the entity exists in this transaction, creating it with its own id when missing. */
  public void saveEntity(Entity entity) {
    PersistentEntityId id = new PersistentEntityId(entity.getId());
    if (read(id) != null) return;
    deleted.remove(id);
    String type = store.getEntityType(id.getTypeId());
    working.put(id, new EntityData(id, type));
    if (store.committed(id) == null) created.add(id);
    store.reserveId(id);
  }

  public PersistentEntity getEntity(EntityId id) {
    if (read(id) == null) throw new IllegalArgumentException("No entity " + id);
    return new PersistentEntity(store, new PersistentEntityId(id));
  }

  public EntityId toEntityId(String representation) { return PersistentEntityId.toEntityId(representation); }

  // ---- finders (exact type)

  /** Ids of the exact type visible in this transaction, ordered by local id. */
  public List<PersistentEntityId> idsOfType(String entityType) {
    int typeId = store.getEntityTypeId(entityType, true);
    TreeSet<Long> locals = new TreeSet<>(store.ofType(typeId).keySet());
    for (EntityId id : created) if (id.getTypeId() == typeId) locals.add(id.getLocalId());
    List<PersistentEntityId> r = new ArrayList<>(locals.size());
    for (Long l : locals) {
      PersistentEntityId id = new PersistentEntityId(typeId, l);
      if (!deleted.contains(id) && read(id) != null) r.add(id);
    }
    return r;
  }

  private EntityIterable select(String entityType, Predicate<EntityData> p) {
    final PersistentStoreTransaction txn = this;
    return new EntityIterableBase(this) {
      protected List<Entity> list() {
        List<Entity> r = new ArrayList<>();
        for (PersistentEntityId id : idsOfType(entityType)) {
          EntityData d = txn.read(id);
          if (d != null && p.test(d)) r.add(new PersistentEntity(store, id));
        }
        return r;
      }
    };
  }

  public EntityIterable getAll(String entityType) { return select(entityType, d -> true); }

  public EntityIterable find(String entityType, String propertyName, Comparable value) {
    return select(entityType, d -> Objects.equals(d.props.get(propertyName), value));
  }

  @SuppressWarnings("unchecked")
  public EntityIterable find(String entityType, String propertyName, Comparable minValue, Comparable maxValue) {
    return select(entityType, d -> {
      Comparable v = d.props.get(propertyName);
      return v != null && minValue.compareTo(v) <= 0 && maxValue.compareTo(v) >= 0;
    });
  }

  public EntityIterable findWithLinks(String entityType, String linkName) {
    return select(entityType, d -> {
      Set<EntityId> s = d.links.get(linkName);
      if (s == null) return false;
      for (EntityId i : s) if (read(i) != null) return true;
      return false;
    });
  }

  public EntityIterable findIds(String entityType, long from, long to) {
    return select(entityType, d -> d.id.getLocalId() >= from && d.id.getLocalId() <= to);
  }

  // ---- end of transaction

  public boolean flush() {
    // This always succeeds and returns true, with no check against commits made since the
    // transaction began, so the later commit wins; in Xodus, flush returns false on such a
    // conflict and the caller must revert and retry.
    store.commit(working, deleted);
    clear();
    return true;
  }

  public boolean commit() {
    flush();
    finished = true;
    return true;
  }

  public void revert() { clear(); }

  public void abort() {
    clear();
    finished = true;
  }

  public boolean isFinished() { return finished; }

  public boolean hasChanges() { return !working.isEmpty() || !deleted.isEmpty(); }

  private void clear() {
    working.clear();
    originals.clear();
    created.clear();
    deleted.clear();
  }
}
