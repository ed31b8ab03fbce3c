// Stand-in for the maker's entity store: an entity of the persistent level, read and written
// through the thread's current PersistentStoreTransaction (committed data when there is none).
package jetbrains.exodus.entitystore;

public class PersistentEntity extends EntityBase {
  private final PersistentEntityStoreImpl store;

  public PersistentEntity(PersistentEntityStoreImpl store, PersistentEntityId id) {
    super(id);
    this.store = store;
  }

  public PersistentEntityStoreImpl getStore() { return store; }

  protected PersistentStoreTransaction txnOrNull() { return store.getCurrentTransaction(); }

  protected EntityData read() {
    PersistentStoreTransaction t = txnOrNull();
    return t != null ? t.read(id) : store.committed(id);
  }

  protected EntityData write() {
    PersistentStoreTransaction t = txnOrNull();
    if (t == null) throw new IllegalStateException("No current transaction to change " + id);
    return t.write(id);
  }

  protected boolean exists(EntityId id) {
    PersistentStoreTransaction t = txnOrNull();
    return t != null ? t.read(id) != null : store.committed(id) != null;
  }

  protected Entity wrap(EntityId id) { return new PersistentEntity(store, (PersistentEntityId) id); }

  public boolean delete() {
    PersistentStoreTransaction t = txnOrNull();
    if (t == null) throw new IllegalStateException("No current transaction to delete " + id);
    return t.delete(id);
  }
}
