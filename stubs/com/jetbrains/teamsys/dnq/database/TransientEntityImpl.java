// Stand-in for the maker's typed-persistence layer: an entity read and written through the
// current thread's transient session (committed data when no session is open).
package com.jetbrains.teamsys.dnq.database;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import jetbrains.exodus.query.metadata.AssociationEndMetaData;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityBase;
import jetbrains.exodus.entitystore.EntityData;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.PersistentEntity;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;

public class TransientEntityImpl extends EntityBase implements TransientEntity {
  protected final TransientEntityStoreImpl store;

  public TransientEntityImpl(TransientEntityStoreImpl store, EntityId id) {
    super(id);
    this.store = store;
  }

  public TransientEntityStoreImpl getStore() { return store; }

  protected PersistentStoreTransaction txnOrNull() {
    TransientSessionImpl s = store.getThreadSession();
    return s == null ? null : s.getPersistentTransaction();
  }

  protected EntityData read() {
    PersistentStoreTransaction t = txnOrNull();
    return t != null ? t.read(id) : store.getPersistentStore().committed(id);
  }

  protected EntityData write() {
    PersistentStoreTransaction t = txnOrNull();
    if (t == null) throw new IllegalStateException("No transient session to change " + id);
    return t.write(id);
  }

  protected boolean exists(EntityId id) {
    PersistentStoreTransaction t = txnOrNull();
    return t != null ? t.read(id) != null : store.getPersistentStore().committed(id) != null;
  }

  protected Entity wrap(EntityId id) { return new TransientEntityImpl(store, id); }

  /**
   * Deletes the entity; entities whose association end to it cascades are deleted too, and links to
   * it that are cleared on delete are removed, as the model metadata says.
   */
  public boolean delete() {
    PersistentStoreTransaction t = txnOrNull();
    if (t == null) throw new IllegalStateException("No transient session to delete " + id);
    if (isRemoved()) return false;
    Map<Entity, AssociationEndMetaData> linking = new LinkedHashMap<>();
    Map<String, List<AssociationEndMetaData>> ends = DnqUtils.getModelMetaData().getEndsToTargetOnDelete(getType());
    for (Map.Entry<String, List<AssociationEndMetaData>> owner : ends.entrySet()) {
      for (Entity e : QueryOperations.queryGetAll(owner.getKey())) {
        for (AssociationEndMetaData end : owner.getValue()) {
          for (Entity target : e.getLinks(end.getName())) {
            if (id.equals(target.getId())) linking.put(e, end);
          }
        }
      }
    }
    t.delete(id);
    for (Map.Entry<Entity, AssociationEndMetaData> e : linking.entrySet()) {
      if (e.getValue().getTargetCascadeDelete()) e.getKey().delete(); else e.getKey().deleteLink(e.getValue().getName(), this);
    }
    return true;
  }

  public boolean isNew() {
    PersistentStoreTransaction t = txnOrNull();
    return t != null && t.isNew(id);
  }

  public boolean isRemoved() { return read() == null; }

  public boolean isSaved() { return !isNew() && !isRemoved(); }

  public boolean isReadonly() { return false; }

  public Entity getPersistentEntity() { return new PersistentEntity(store.getPersistentStore(), (PersistentEntityId) id); }

  public String getDebugPresentation() { return toString(); }

  /**
   * Read-only view of a fixed state (the state before the transaction). Its links to entities
   * deleted in the transaction give read-only views of their state before it.
   */
  static class Snapshot extends TransientEntityImpl {
    private final EntityData data;
    private final Map<EntityId, EntityData> deleted;

    Snapshot(TransientEntityStoreImpl store, EntityData data, Map<EntityId, EntityData> deleted) {
      super(store, data.id);
      this.data = data;
      this.deleted = deleted;
    }

    protected EntityData read() { return data; }

    protected boolean exists(EntityId id) { return deleted.containsKey(id) || super.exists(id); }

    protected Entity wrap(EntityId id) { return deleted.containsKey(id) ? new Snapshot(store, deleted.get(id), deleted) : super.wrap(id); }

    protected EntityData write() { throw new UnsupportedOperationException("Snapshot entity is read-only: " + id); }

    public boolean delete() { throw new UnsupportedOperationException("Snapshot entity is read-only: " + id); }

    public boolean isNew() { return false; }

    public boolean isRemoved() { return false; }

    public boolean isReadonly() { return true; }
  }
}
