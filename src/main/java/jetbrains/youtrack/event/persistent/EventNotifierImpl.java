/*
 * Bridges EventListener callbacks to entity-store notifications. Registering a listener installs
 * an adapter on the PersistentEvent class that hands each newly added event, wrapped as a
 * SingleEvent, to the listener. The pair is recorded so that unregistering removes that same
 * adapter.
 */
package jetbrains.youtrack.event.persistent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jetbrains.charisma.event.EventListener;
import jetbrains.charisma.event.EventNotifier;
import jetbrains.exodus.database.IEntityListener;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;
import jetbrains.youtrack.event.rollback.SingleEvent;

public class EventNotifierImpl implements EventNotifier {
  /**
   * Keyed by the caller's listener; it is created on first use by getPersistentListeners.
   */
  private Map<EventListener, IEntityListener<Entity>> persistentEventListeners;

  @Override
  public void registerEventListenr(final EventListener listener) {
    // create entity listeners
    final IEntityListener<Entity> persitentEventListener = new EntityAdapter<Entity>() {
      @Override
      public void addedSync(final Entity added) {
        listener.onEvent(new SingleEvent(added));
      }
    };
    // register listeners
    EventsMultiplexerLegacy.getInstance().addListener("PersistentEvent", persitentEventListener);
    getPersistentListeners().put(listener, persitentEventListener);
  }

  @Override
  public void unregisterEventListener(EventListener listener) {
    // A listener that was never registered is ignored, so unregistering it twice has no further
    // effect.
    final IEntityListener<Entity> persistentListener = getPersistentListeners().get(listener);
    if (persistentListener != null) {
      EventsMultiplexerLegacy.removeListenerSafe("PersistentEvent", persistentListener);
      getPersistentListeners().remove(listener);
    }
  }

  /**
   * Being synchronized makes the lazy creation happen once even when threads register at the same
   * time. The concurrent map then handles later puts and removes.
   */
  private synchronized Map<EventListener, IEntityListener<Entity>> getPersistentListeners() {
    if (persistentEventListeners == null) {
      persistentEventListeners = new ConcurrentHashMap<EventListener, IEntityListener<Entity>>();
    }
    return persistentEventListeners;
  }
}
