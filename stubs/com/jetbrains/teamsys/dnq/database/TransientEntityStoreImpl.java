// Stand-in for the maker's typed-persistence layer: the transient store over the in-memory
// persistent store. One session per thread; the newest store is the one DnqUtils hands out.
package com.jetbrains.teamsys.dnq.database;

import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSessionListener;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.query.metadata.ModelMetaDataImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import kotlin.jvm.functions.Function1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TransientEntityStoreImpl implements TransientEntityStore {
  private final PersistentEntityStoreImpl persistentStore;
  private final ThreadLocal<TransientSessionImpl> sessions = new ThreadLocal<>();
  final List<TransientStoreSessionListener> listeners = new CopyOnWriteArrayList<>();

  public TransientEntityStoreImpl() {
    this(new PersistentEntityStoreImpl("memory"));
  }

  public TransientEntityStoreImpl(PersistentEntityStoreImpl persistentStore) {
    this.persistentStore = persistentStore;
    DnqUtils.setTransientStore(this);
  }

  public PersistentEntityStoreImpl getPersistentStore() { return persistentStore; }

  public ModelMetaDataImpl getModelMetaData() { return DnqUtils.getModelMetaData(); }

  public String getLocation() { return persistentStore.getLocation(); }

  public TransientSessionImpl getThreadSession() { return sessions.get(); }

  public TransientSessionImpl beginSession() {
    if (sessions.get() != null) throw new IllegalStateException("A transient session is already open in this thread");
    TransientSessionImpl s = new TransientSessionImpl(this);
    sessions.set(s);
    return s;
  }

  void closed(TransientSessionImpl s) {
    if (sessions.get() == s) sessions.remove();
  }

  public <T> T transactional(Function1<? super TransientStoreSession, ? extends T> block) {
    return transactional(false, block);
  }

  public <T> T transactional(boolean readonly, Function1<? super TransientStoreSession, ? extends T> block) {
    TransientSessionImpl open = sessions.get();
    if (open != null) return block.invoke(open);
    TransientSessionImpl s = beginSession();
    try {
      T result = block.invoke(s);
      // A readonly block can still change entities here, and the changes are only discarded; DNQ
      // instead opens a read-only session in which writes fail.
      if (readonly) s.abort(); else s.commit();
      return result;
    } finally {
      if (s.isOpened()) s.abort();
    }
  }

  public void addListener(TransientStoreSessionListener listener) { listeners.add(listener); }

  public void removeListener(TransientStoreSessionListener listener) { listeners.remove(listener); }

  /** The registered persistent-class instance of exactly this class, or null. */
  public Object getCachedPersistentClassInstance(Class<?> clazz) { return DnqUtils.getPersistentClassInstanceByClass(clazz); }

  public String toString() { return "TransientEntityStore(" + getLocation() + ")"; }
}
