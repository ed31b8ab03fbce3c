// Stand-in for the maker's entity store: an entity iterable computed in memory on each iteration.
package jetbrains.exodus.entitystore.iterate;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class EntityIterableBase implements EntityIterable {
  public static final EntityIterableBase EMPTY = new EntityIterableBase(null) {
    protected List<Entity> list() { return Collections.emptyList(); }
  };

  protected final PersistentStoreTransaction txn;

  protected EntityIterableBase(PersistentStoreTransaction txn) {
    this.txn = txn;
  }

  /** The elements, computed now. */
  protected abstract List<Entity> list();

  public static EntityIterableBase of(PersistentStoreTransaction txn, final Iterable<? extends Entity> source) {
    return new EntityIterableBase(txn) {
      protected List<Entity> list() {
        List<Entity> r = new ArrayList<>();
        if (source != null) for (Entity e : source) r.add(e);
        return r;
      }
    };
  }

  public PersistentStoreTransaction getTransaction() { return txn; }

  public PersistentEntityStoreImpl getStore() { return txn == null ? null : txn.getStore(); }

  public boolean isCachedInstance() { return false; }

  public Iterator<Entity> iterator() { return list().iterator(); }

  public boolean isEmpty() { return list().isEmpty(); }

  public long size() { return list().size(); }

  /**
   * Always the exact size here; the real count() gives -1 while the size is not yet computed.
   */
  public long count() { return size(); }

  public long getRoughSize() { return size(); }

  public Entity getFirst() {
    List<Entity> l = list();
    return l.isEmpty() ? null : l.get(0);
  }

  public Entity getLast() {
    List<Entity> l = list();
    return l.isEmpty() ? null : l.get(l.size() - 1);
  }

  public boolean contains(Entity entity) { return entity != null && indexOf(entity) >= 0; }

  public int indexOf(Entity entity) {
    List<Entity> l = list();
    for (int i = 0; i < l.size(); i++) if (l.get(i).getId().equals(entity.getId())) return i;
    return -1;
  }

  private EntityIterableBase derived(java.util.function.Supplier<List<Entity>> f) {
    return new EntityIterableBase(txn) {
      protected List<Entity> list() { return f.get(); }
    };
  }

  public EntityIterable take(int number) {
    return derived(() -> {
      List<Entity> l = list();
      return new ArrayList<>(l.subList(0, Math.max(0, Math.min(number, l.size()))));
    });
  }

  public EntityIterable skip(int number) {
    return derived(() -> {
      List<Entity> l = list();
      return new ArrayList<>(l.subList(Math.max(0, Math.min(number, l.size())), l.size()));
    });
  }

  public EntityIterable reverse() {
    return derived(() -> {
      List<Entity> l = new ArrayList<>(list());
      Collections.reverse(l);
      return l;
    });
  }

  public EntityIterable distinct() {
    return derived(() -> new ArrayList<>(new LinkedHashSet<>(list())));
  }

  static Set<EntityId> ids(Iterable<Entity> it) {
    Set<EntityId> s = new HashSet<>();
    for (Entity e : it) s.add(e.getId());
    return s;
  }

  public EntityIterable union(EntityIterable right) {
    return derived(() -> {
      LinkedHashSet<Entity> s = new LinkedHashSet<>(list());
      for (Entity e : right) s.add(e);
      return new ArrayList<>(s);
    });
  }

  public EntityIterable intersect(EntityIterable right) {
    return derived(() -> {
      Set<EntityId> r = ids(right);
      List<Entity> out = new ArrayList<>();
      for (Entity e : new LinkedHashSet<>(list())) if (r.contains(e.getId())) out.add(e);
      return out;
    });
  }

  public EntityIterable minus(EntityIterable right) {
    return derived(() -> {
      Set<EntityId> r = ids(right);
      List<Entity> out = new ArrayList<>();
      for (Entity e : new LinkedHashSet<>(list())) if (!r.contains(e.getId())) out.add(e);
      return out;
    });
  }

  public EntityIterable concat(EntityIterable right) {
    return derived(() -> {
      List<Entity> l = new ArrayList<>(list());
      for (Entity e : right) l.add(e);
      return l;
    });
  }

  public EntityIterable selectDistinct(String linkName) {
    return derived(() -> {
      LinkedHashSet<Entity> s = new LinkedHashSet<>();
      for (Entity e : list()) {
        Entity t = e.getLink(linkName);
        if (t != null) s.add(t);
      }
      return new ArrayList<>(s);
    });
  }

  public EntityIterable selectManyDistinct(String linkName) {
    return derived(() -> {
      LinkedHashSet<Entity> s = new LinkedHashSet<>();
      for (Entity e : list()) for (Entity t : e.getLinks(linkName)) s.add(t);
      return new ArrayList<>(s);
    });
  }

  public String toString() { return list().toString(); }
}
