// Stand-in for the maker's entity store: what changed in a session.
package jetbrains.exodus.database;

import java.util.Set;

public interface TransientChangesTracker {
  boolean isNew(TransientEntity entity);
  boolean isRemoved(TransientEntity entity);
  boolean isSaved(TransientEntity entity);
  Set<TransientEntity> getChangedEntities();
  Set<TransientEntityChange> getChangesDescription();
}
