// Stand-in for the maker's entity store: shared entity behaviour over an EntityData view.
package jetbrains.exodus.entitystore;

import jetbrains.exodus.entitystore.iterate.EntityIterableBase;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public abstract class EntityBase implements Entity {
  protected final PersistentEntityId id;

  protected EntityBase(EntityId id) {
    this.id = id instanceof PersistentEntityId ? (PersistentEntityId) id : new PersistentEntityId(id);
  }

  /** Current state, or null when the entity does not exist (removed). */
  protected abstract EntityData read();

  /** Mutable state in the current transaction. */
  protected abstract EntityData write();

  /** Whether an entity with this id exists in the same view. */
  protected abstract boolean exists(EntityId id);

  /** Wraps a linked id into an entity of the same kind. */
  protected abstract Entity wrap(EntityId id);

  protected abstract PersistentStoreTransaction txnOrNull();

  public EntityId getId() { return id; }

  public String toIdString() { return id.toString(); }

  public String getType() {
    EntityData d = read();
    if (d != null) return d.type;
    return PersistentEntityStoreImpl.typeNameOf(id.getTypeId());
  }

  public Comparable getProperty(String name) {
    EntityData d = read();
    return d == null ? null : d.props.get(name);
  }

  public boolean setProperty(String name, Comparable value) {
    if (value == null) return deleteProperty(name);
    EntityData d = write();
    return !Objects.equals(d.props.put(name, value), value);
  }

  public boolean deleteProperty(String name) {
    EntityData r = read();
    if (r == null || !r.props.containsKey(name)) return false;
    return write().props.remove(name) != null;
  }

  public List<String> getPropertyNames() {
    EntityData d = read();
    return d == null ? new ArrayList<>() : new ArrayList<>(d.props.keySet());
  }

  public InputStream getBlob(String name) {
    EntityData d = read();
    byte[] b = d == null ? null : d.blobs.get(name);
    return b == null ? null : new ByteArrayInputStream(b);
  }

  public String getBlobString(String name) {
    EntityData d = read();
    byte[] b = d == null ? null : d.blobs.get(name);
    return b == null ? null : new String(b, StandardCharsets.UTF_8);
  }

  public long getBlobSize(String name) {
    EntityData d = read();
    byte[] b = d == null ? null : d.blobs.get(name);
    return b == null ? -1 : b.length;
  }

  public void setBlob(String name, InputStream blob) {
    if (blob == null) {
      deleteBlob(name);
      return;
    }
    try {
      write().blobs.put(name, blob.readAllBytes());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public boolean setBlobString(String name, String value) {
    if (value == null) return deleteBlob(name);
    write().blobs.put(name, value.getBytes(StandardCharsets.UTF_8));
    return true;
  }

  public boolean deleteBlob(String name) {
    EntityData r = read();
    if (r == null || !r.blobs.containsKey(name)) return false;
    return write().blobs.remove(name) != null;
  }

  public List<String> getBlobNames() {
    EntityData d = read();
    return d == null ? new ArrayList<>() : new ArrayList<>(d.blobs.keySet());
  }

  private List<EntityId> linkIds(String name) {
    EntityData d = read();
    LinkedHashSet<EntityId> s = d == null ? null : d.links.get(name);
    if (s == null) return Collections.emptyList();
    List<EntityId> r = new ArrayList<>(s.size());
    for (EntityId i : s) if (exists(i)) r.add(i);
    return r;
  }

  public Entity getLink(String name) {
    List<EntityId> ids = linkIds(name);
    return ids.isEmpty() ? null : wrap(ids.get(0));
  }

  public EntityIterable getLinks(String name) {
    final EntityBase self = this;
    return new EntityIterableBase(txnOrNull()) {
      protected List<Entity> list() {
        List<Entity> r = new ArrayList<>();
        for (EntityId i : self.linkIds(name)) r.add(self.wrap(i));
        return r;
      }
    };
  }

  public boolean setLink(String name, Entity target) {
    EntityData r = read();
    LinkedHashSet<EntityId> old = r == null ? null : r.links.get(name);
    if (target == null) {
      if (old == null || old.isEmpty()) return false;
      write().links.remove(name);
      return true;
    }
    if (old != null && old.size() == 1 && old.contains(target.getId())) return false;
    LinkedHashSet<EntityId> s = new LinkedHashSet<>();
    s.add(new PersistentEntityId(target.getId()));
    write().links.put(name, s);
    return true;
  }

  public boolean addLink(String name, Entity target) {
    if (target == null) return false;
    EntityData r = read();
    LinkedHashSet<EntityId> old = r == null ? null : r.links.get(name);
    if (old != null && old.contains(target.getId())) return false;
    return write().links.computeIfAbsent(name, k -> new LinkedHashSet<>()).add(new PersistentEntityId(target.getId()));
  }

  public boolean deleteLink(String name, Entity target) {
    if (target == null) return false;
    EntityData r = read();
    LinkedHashSet<EntityId> old = r == null ? null : r.links.get(name);
    if (old == null || !old.contains(target.getId())) return false;
    EntityData w = write();
    LinkedHashSet<EntityId> s = w.links.get(name);
    s.remove(target.getId());
    if (s.isEmpty()) w.links.remove(name);
    return true;
  }

  public void deleteLinks(String name) {
    EntityData r = read();
    if (r != null && r.links.containsKey(name)) write().links.remove(name);
  }

  public List<String> getLinkNames() {
    EntityData d = read();
    List<String> r = new ArrayList<>();
    if (d != null) {
      for (Map.Entry<String, LinkedHashSet<EntityId>> e : d.links.entrySet()) if (!e.getValue().isEmpty()) r.add(e.getKey());
    }
    return r;
  }

  public int compareTo(Entity o) { return id.compareTo(o.getId()); }

  public boolean equals(Object o) {
    return o instanceof Entity && id.equals(((Entity) o).getId());
  }

  public int hashCode() { return id.hashCode(); }

  public String toString() { return getType() + "[" + id + "]"; }
}
