// Stand-in for the maker's entity store: the transient store (sessions per thread, listeners).
package jetbrains.exodus.database;

import jetbrains.exodus.entitystore.EntityStore;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.query.metadata.ModelMetaData;
import kotlin.jvm.functions.Function1;

public interface TransientEntityStore extends EntityStore {
  PersistentEntityStore getPersistentStore();
  ModelMetaData getModelMetaData();
  /** The session bound to the current thread, or null. */
  TransientStoreSession getThreadSession();
  /** Opens a session for the current thread (fails if one is open). */
  TransientStoreSession beginSession();
  /**
   * Runs block in the thread's session. Without one, opens a session, runs block, flushes (commits)
   * and closes it; on an exception the session is aborted. Nested calls join the open session.
   */
  <T> T transactional(Function1<? super TransientStoreSession, ? extends T> block);
  <T> T transactional(boolean readonly, Function1<? super TransientStoreSession, ? extends T> block);
  void addListener(TransientStoreSessionListener listener);
  void removeListener(TransientStoreSessionListener listener);
}
