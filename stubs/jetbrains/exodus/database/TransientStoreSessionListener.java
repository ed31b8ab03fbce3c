// Stand-in for the maker's entity store: flush listener of the transient store.
package jetbrains.exodus.database;

import java.util.Set;

public interface TransientStoreSessionListener {
  /** Inside the session, before commit; what it changes is committed too (without a new notification). */
  default void beforeFlushBeforeConstraints(TransientStoreSession session, Set<TransientEntityChange> changes) {}

  /** After the commit, with the same change set. */
  default void flushed(TransientStoreSession session, Set<TransientEntityChange> changes) {}
}
