// Stand-in for the maker's typed-persistence runtime: per-entity-type listeners (including
// subtypes). Sync callbacks run in the session before commit, plain ones after the commit.
package jetbrains.teamsys.dnq.runtime.eventsCompat;

import jetbrains.exodus.database.IEntityListener;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventsMultiplexerLegacy {
  private static final Logger log = Logger.getLogger(EventsMultiplexerLegacy.class.getName());
  private static final EventsMultiplexerLegacy instance = new EventsMultiplexerLegacy();
  private final CopyOnWriteArrayList<Map.Entry<String, IEntityListener<?>>> listeners = new CopyOnWriteArrayList<>();

  public static EventsMultiplexerLegacy getInstance() { return instance; }

  public void addListener(String entityType, IEntityListener<?> listener) {
    listeners.add(new java.util.AbstractMap.SimpleImmutableEntry<>(entityType, listener));
  }

  public void removeListener(String entityType, IEntityListener<?> listener) {
    listeners.removeIf(e -> e.getKey().equals(entityType) && e.getValue() == listener);
  }

  public static void removeListenerSafe(String entityType, IEntityListener<?> listener) {
    instance.removeListener(entityType, listener);
  }

  /** Calls the Sync (sync = true) or plain callbacks of the listeners of each changed entity's type. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public void fire(Set<TransientEntityChange> changes, boolean sync) {
    for (TransientEntityChange c : changes) {
      for (Map.Entry<String, IEntityListener<?>> e : listeners) {
        if (!DnqUtils.getModelMetaData().isSubType(c.getSnapshotEntity().getType(), e.getKey())) continue;
        IEntityListener l = e.getValue();
        Entity current = c.getTransientEntity();
        try {
          switch (c.getChangeType()) {
            case ADD:
              if (sync) l.addedSync(current); else l.added(current);
              break;
            case UPDATE:
              if (sync) l.updatedSync(c.getSnapshotEntity(), current); else l.updated(c.getSnapshotEntity(), current);
              break;
            case REMOVE:
              if (sync) l.removedSync(c.getSnapshotEntity()); else l.removed(c.getSnapshotEntity());
              break;
          }
        } catch (RuntimeException ex) {
          if (sync) throw ex;
          log.log(Level.SEVERE, "Entity listener failed for " + current, ex);
        }
      }
    }
  }
}
