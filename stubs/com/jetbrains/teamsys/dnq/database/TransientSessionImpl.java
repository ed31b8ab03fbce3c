// Stand-in for the maker's typed-persistence layer: a transient session. It works on one
// persistent transaction (made current for the thread). flush() computes the changes, calls the
// before-flush and Sync listeners, commits, then calls the flushed and plain listeners.
package com.jetbrains.teamsys.dnq.database;

import jetbrains.exodus.database.EntityChangeType;
import jetbrains.exodus.database.LinkChange;
import jetbrains.exodus.database.TransientChangesTracker;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.TransientStoreSessionListener;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityData;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TransientSessionImpl implements TransientStoreSession {
  private static final Logger log = Logger.getLogger(TransientSessionImpl.class.getName());
  private final TransientEntityStoreImpl store;
  private final PersistentStoreTransaction txn;
  private final PersistentStoreTransaction previousTxn;
  private boolean opened = true;
  private Tracker flushTracker;

  TransientSessionImpl(TransientEntityStoreImpl store) {
    this.store = store;
    this.txn = store.getPersistentStore().beginTransaction();
    this.previousTxn = store.getPersistentStore().setCurrentTransaction(txn);
  }

  public TransientEntityStoreImpl getStore() { return store; }

  public PersistentStoreTransaction getPersistentTransaction() { return txn; }

  public boolean isOpened() { return opened; }

  public boolean isFinished() { return !opened; }

  private TransientEntityImpl wrap(EntityId id) { return new TransientEntityImpl(store, id); }

  private EntityIterable wrapAll(EntityIterable persistent) {
    return new EntityIterableBase(txn) {
      protected List<Entity> list() {
        List<Entity> r = new ArrayList<>();
        for (Entity e : persistent) r.add(wrap(e.getId()));
        return r;
      }
    };
  }

  public TransientEntity newEntity(String entityType) { return wrap(txn.newEntity(entityType).getId()); }

  public TransientEntity newEntity(Entity persistentEntity) { return wrap(persistentEntity.getId()); }

  public TransientEntity getEntity(EntityId id) {
    if (txn.read(id) == null) throw new IllegalArgumentException("No entity " + id);
    return wrap(id);
  }

  public EntityId toEntityId(String representation) { return PersistentEntityId.toEntityId(representation); }

  /** Entities of the exact type, ordered by id. */
  public List<Entity> allOfType(String entityType) {
    List<Entity> r = new ArrayList<>();
    for (PersistentEntityId id : txn.idsOfType(entityType)) r.add(wrap(id));
    return r;
  }

  public EntityIterable getAll(String entityType) { return wrapAll(txn.getAll(entityType)); }

  public EntityIterable find(String entityType, String propertyName, Comparable value) { return wrapAll(txn.find(entityType, propertyName, value)); }

  public EntityIterable find(String entityType, String propertyName, Comparable minValue, Comparable maxValue) {
    return wrapAll(txn.find(entityType, propertyName, minValue, maxValue));
  }

  public EntityIterable findWithLinks(String entityType, String linkName) { return wrapAll(txn.findWithLinks(entityType, linkName)); }

  public EntityIterable findIds(String entityType, long from, long to) { return wrapAll(txn.findIds(entityType, from, to)); }

  // ---- changes

  public TransientChangesTracker getChangesTracker() {
    return flushTracker != null ? flushTracker : new Tracker(null);
  }

  private Set<TransientEntityChange> computeChanges(Tracker tracker) {
    Set<TransientEntityChange> result = new LinkedHashSet<>();
    Map<EntityId, EntityData> deletedBefore = new HashMap<>();
    for (EntityId id : txn.getTouchedIds()) {
      if (txn.isDeleted(id) && txn.getOriginal(id) != null) deletedBefore.put(id, txn.getOriginal(id));
    }
    for (EntityId id : txn.getTouchedIds()) {
      boolean created = txn.isCreated(id), deleted = txn.isDeleted(id);
      if (created && deleted) continue;
      TransientEntityImpl entity = wrap(id);
      EntityData original = txn.getOriginal(id);
      if (original == null) original = new EntityData((PersistentEntityId) id, txn.getWorking(id).type);
      TransientEntity snapshot = new TransientEntityImpl.Snapshot(store, original, deletedBefore);
      if (deleted) {
        result.add(new TransientEntityChange(tracker, entity, snapshot, null, null, EntityChangeType.REMOVE));
        continue;
      }
      EntityData now = txn.getWorking(id);
      Set<String> props = new TreeSet<>();
      for (String n : union(original.props.keySet(), now.props.keySet())) {
        if (!Objects.equals(original.props.get(n), now.props.get(n))) props.add(n);
      }
      for (String n : union(original.blobs.keySet(), now.blobs.keySet())) {
        if (!Arrays.equals(original.blobs.get(n), now.blobs.get(n))) props.add(n);
      }
      Map<String, LinkChange> links = new LinkedHashMap<>();
      for (String n : union(original.links.keySet(), now.links.keySet())) {
        Set<EntityId> before = original.links.getOrDefault(n, new LinkedHashSet<>());
        Set<EntityId> after = now.links.getOrDefault(n, new LinkedHashSet<>());
        Set<TransientEntity> added = new LinkedHashSet<>(), removed = new LinkedHashSet<>();
        for (EntityId i : after) if (!before.contains(i)) added.add(wrap(i));
        for (EntityId i : before) if (!after.contains(i)) removed.add(wrap(i));
        if (!added.isEmpty() || !removed.isEmpty()) links.put(n, new LinkChange(n, added, removed));
      }
      if (!created && props.isEmpty() && links.isEmpty()) continue;
      result.add(new TransientEntityChange(tracker, entity, snapshot, props.isEmpty() ? null : props,
          links.isEmpty() ? null : links, created ? EntityChangeType.ADD : EntityChangeType.UPDATE));
    }
    tracker.changes = result;
    return result;
  }

  private static Set<String> union(Set<String> a, Set<String> b) {
    Set<String> r = new TreeSet<>(a);
    r.addAll(b);
    return r;
  }

  private Tracker newTracker() {
    Tracker tracker = new Tracker(new HashSet<>());
    for (EntityId id : txn.getTouchedIds()) {
      if (txn.isDeleted(id)) tracker.removed.add(id);
      else if (txn.isCreated(id)) tracker.created.add(id);
    }
    return tracker;
  }

  /**
   * Session listeners get the changes before their own before-flush calls; the per-type (Sync)
   * listeners get the changes as they are after those calls (so they see entities created there).
   * What the listeners change in the before-commit phase is committed in this flush, without a
   * further notification.
   */
  public boolean flush() {
    checkOpened();
    if (!txn.hasChanges()) return true;
    Tracker outer = flushTracker;
    try {
      Tracker tracker = newTracker();
      flushTracker = tracker;
      Set<TransientEntityChange> changes = Collections.unmodifiableSet(computeChanges(tracker));
      Set<TransientEntityChange> typed = changes;
      if (!changes.isEmpty() && !store.listeners.isEmpty()) {
        // Only the before-constraints hook is called; DNQ listeners also get
        // beforeFlushAfterConstraints, and afterConstraintsFail on a violation, which this stub
        // never calls.
        for (TransientStoreSessionListener l : store.listeners) l.beforeFlushBeforeConstraints(this, changes);
        Tracker after = newTracker();
        flushTracker = after;
        typed = computeChanges(after);
      }
      if (!typed.isEmpty()) EventsMultiplexerLegacy.getInstance().fire(typed, true);
      // No model constraints are checked before this commit; DNQ checks them after the
      // before-flush listeners and throws on a violation, while this stub commits whatever the
      // session holds.
      txn.flush();
      flushTracker = tracker;
      if (!changes.isEmpty()) {
        for (TransientStoreSessionListener l : store.listeners) {
          try {
            l.flushed(this, changes);
          } catch (RuntimeException e) {
            log.log(Level.SEVERE, "flushed listener failed", e);
          }
        }
      }
      if (!typed.isEmpty()) EventsMultiplexerLegacy.getInstance().fire(typed, false);
    } finally {
      flushTracker = outer;
    }
    return true;
  }

  public void revert() {
    checkOpened();
    txn.revert();
  }

  public boolean commit() {
    try {
      flush();
    } finally {
      close();
    }
    return true;
  }

  public void abort() {
    if (!opened) return;
    txn.revert();
    close();
  }

  private void close() {
    if (!opened) return;
    opened = false;
    txn.abort();
    store.getPersistentStore().setCurrentTransaction(previousTxn);
    store.closed(this);
  }

  private void checkOpened() {
    if (!opened) throw new IllegalStateException("Session is closed");
  }

  public String toString() { return "TransientSession(" + store.getLocation() + ")"; }

  /** Changes of the session: live (created == null) or fixed at a flush. */
  private class Tracker implements TransientChangesTracker {
    final Set<EntityId> created;
    final Set<EntityId> removed = new HashSet<>();
    Set<TransientEntityChange> changes = Collections.emptySet();

    Tracker(Set<EntityId> created) { this.created = created; }

    public boolean isNew(TransientEntity e) { return created != null ? created.contains(e.getId()) : txn.isNew(e.getId()); }

    public boolean isRemoved(TransientEntity e) { return created != null ? removed.contains(e.getId()) : txn.isDeleted(e.getId()); }

    public boolean isSaved(TransientEntity e) { return !isNew(e) && !isRemoved(e); }

    public Set<TransientEntity> getChangedEntities() {
      Set<TransientEntity> r = new LinkedHashSet<>();
      if (created != null) {
        for (TransientEntityChange c : changes) r.add(c.getTransientEntity());
      } else {
        for (EntityId id : txn.getTouchedIds()) r.add(wrap(id));
      }
      return r;
    }

    public Set<TransientEntityChange> getChangesDescription() {
      return created != null ? changes : computeChanges(new Tracker(null));
    }
  }
}
