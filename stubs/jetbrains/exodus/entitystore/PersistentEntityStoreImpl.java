// Stand-in for the maker's entity store: the committed in-memory data, type/property/link ids,
// and the thread's current persistent transaction.
package jetbrains.exodus.entitystore;

import jetbrains.exodus.entitystore.iterate.EntityIterableBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class PersistentEntityStoreImpl implements PersistentEntityStore {
  /**
   * These id tables are static, so every store in the process shares them; in Xodus each store
   * keeps its own type, property and link ids.
   */
  private static final Map<String, Integer> typeIds = new ConcurrentHashMap<>();
  private static final List<String> typeNames = new ArrayList<>();
  private static final Map<String, Integer> propIds = new ConcurrentHashMap<>();
  private static final List<String> propNames = new ArrayList<>();
  private static final Map<String, Integer> linkIds = new ConcurrentHashMap<>();
  private static final List<String> linkNames = new ArrayList<>();

  private final String location;
  private final Map<Integer, ConcurrentSkipListMap<Long, EntityData>> data = new ConcurrentHashMap<>();
  private final Map<Integer, AtomicLong> nextLocalIds = new ConcurrentHashMap<>();
  private final ThreadLocal<PersistentStoreTransaction> current = new ThreadLocal<>();
  private final ReentrantLock commitLock = new ReentrantLock();
  private final ReentrantLock exclusiveLock = new ReentrantLock();
  private final EntityIterableCache entityIterableCache = new EntityIterableCache();

  public PersistentEntityStoreImpl(String location) {
    this.location = location;
  }

  public String getLocation() { return location; }

  public EntityIterableCache getEntityIterableCache() { return entityIterableCache; }

  // ---- ids of types, properties, links (shared by all stores of the process)

  private static int idOf(String name, Map<String, Integer> ids, List<String> names) {
    Integer id = ids.get(name);
    if (id != null) return id;
    synchronized (names) {
      id = ids.get(name);
      if (id == null) {
        id = names.size();
        names.add(name);
        ids.put(name, id);
      }
      return id;
    }
  }

  private static String nameOf(int id, List<String> names) {
    synchronized (names) {
      return id >= 0 && id < names.size() ? names.get(id) : null;
    }
  }

  /** Type ids are created on demand, whatever allowCreate says. */
  public int getEntityTypeId(String entityType, boolean allowCreate) { return idOf(entityType, typeIds, typeNames); }

  public int getEntityTypeId(String entityType) { return getEntityTypeId(entityType, true); }

  public String getEntityType(int entityTypeId) { return nameOf(entityTypeId, typeNames); }

  public static String typeNameOf(int entityTypeId) { return nameOf(entityTypeId, typeNames); }

  /**
   * allowCreate is ignored here, as it is for types and links; in Xodus an unknown name with
   * allowCreate false gives -1 instead of a new id.
   */
  public int getPropertyId(String propertyName, boolean allowCreate) { return idOf(propertyName, propIds, propNames); }

  public String getPropertyName(int propertyId) { return nameOf(propertyId, propNames); }

  public int getLinkId(String linkName, boolean allowCreate) { return idOf(linkName, linkIds, linkNames); }

  public String getLinkName(int linkId) { return nameOf(linkId, linkNames); }

  // ---- committed data

  ConcurrentSkipListMap<Long, EntityData> ofType(int typeId) {
    return data.computeIfAbsent(typeId, k -> new ConcurrentSkipListMap<>());
  }

  public EntityData committed(EntityId id) {
    ConcurrentSkipListMap<Long, EntityData> m = data.get(id.getTypeId());
    return m == null ? null : m.get(id.getLocalId());
  }

  PersistentEntityId nextId(String type) {
    int typeId = getEntityTypeId(type, true);
    return new PersistentEntityId(typeId, nextLocalIds.computeIfAbsent(typeId, k -> new AtomicLong()).getAndIncrement());
  }

  void reserveId(EntityId id) {
    AtomicLong next = nextLocalIds.computeIfAbsent(id.getTypeId(), k -> new AtomicLong());
    next.accumulateAndGet(id.getLocalId() + 1, Math::max);
  }

  void commit(Map<EntityId, EntityData> changed, Iterable<EntityId> deleted) {
    commitLock.lock();
    try {
      for (EntityData d : changed.values()) ofType(d.id.getTypeId()).put(d.id.getLocalId(), d.copy());
      for (EntityId id : deleted) ofType(id.getTypeId()).remove(id.getLocalId());
    } finally {
      commitLock.unlock();
    }
  }

  // ---- transactions

  public PersistentStoreTransaction beginTransaction() {
    return new PersistentStoreTransaction(this);
  }

  public PersistentStoreTransaction getCurrentTransaction() { return current.get(); }

  /** Makes txn the thread's current transaction; returns the previous one (to restore later). */
  public PersistentStoreTransaction setCurrentTransaction(PersistentStoreTransaction txn) {
    PersistentStoreTransaction prev = current.get();
    if (txn == null) current.remove(); else current.set(txn);
    return prev;
  }

  public <T> T computeInTransaction(StoreTransactionalComputable<T> computable) {
    PersistentStoreTransaction txn = beginTransaction();
    PersistentStoreTransaction prev = setCurrentTransaction(txn);
    try {
      T result = computable.compute(txn);
      txn.commit();
      return result;
    } finally {
      if (!txn.isFinished()) txn.abort();
      setCurrentTransaction(prev);
    }
  }

  public void executeInTransaction(StoreTransactionalExecutable executable) {
    computeInTransaction(txn -> {
      executable.execute(txn);
      return null;
    });
  }

  /**
   * The lock only makes exclusive calls wait for each other, and ordinary transactions keep
   * running alongside; in Xodus an exclusive transaction keeps other transactions out while it
   * runs.
   */
  public void executeInExclusiveTransaction(StoreTransactionalExecutable executable) {
    exclusiveLock.lock();
    try {
      executeInTransaction(executable);
    } finally {
      exclusiveLock.unlock();
    }
  }

  public Entity getEntity(EntityId id) {
    PersistentStoreTransaction t = getCurrentTransaction();
    EntityData d = t != null ? t.read(id) : committed(id);
    if (d == null) throw new IllegalArgumentException("No entity " + id);
    return new PersistentEntity(this, new PersistentEntityId(id));
  }

  public String toString() { return "PersistentEntityStore(" + location + ")"; }

  /** Cache of entity iterables: everything is computed in memory, so nothing is ever cached. */
  public static class EntityIterableCache {
    public EntityIterableBase putIfNotCached(EntityIterableBase it) { return it; }
  }
}
