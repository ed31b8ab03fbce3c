/*
 * Turns one queued change into a persistent event through the entity's change handler and the
 * realtime event factory. Which event gets made depends on which of the old and new values are
 * present.
 */
package jetbrains.youtrack.event.refactoring;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.event.EventIssueListener;
import jetbrains.charisma.event.EventMarker;
import jetbrains.charisma.event.InMemoryEventType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.event.persistent.EventMethods;
import jetbrains.youtrack.event.persistent.PersistentEventFactory;
import jetbrains.youtrack.event.persistent.PersistentEventImpl;

public class HistoryItem extends AbstracrtHistoryItem {

  public HistoryItem(final Long timestamp, final Entity oldValue, final Entity newValue, final Entity author) {
    super(timestamp, oldValue, newValue, author);
  }

  @Override
  protected void createEvent(EventIssueListener localEventIssueListner, EventMarker marker) {
    // With neither value present there is nothing to record.
    if (EntityOperations.equals(v0, null) && EntityOperations.equals(v1, null)) {
      return;
    }

    // Only a new value means the entity appeared, giving an ADD event for it, and only an old
    // value gives a REMOVE for it. When both are the same entity it is cast to a PersistentEvent
    // and cloned. Two different non-null values produce nothing.
    if (EntityOperations.equals(v0, null)) {
      EventMethods.getAbstractChangeHandler(localEventIssueListner, v1).createEvent(v1, author, InMemoryEventType.ADD, timestamp, null, marker, (PersistentEventFactory) ServiceLocator.getBean("realtimeEventFactory"), null);
    } else if (EntityOperations.equals(v1, null)) {
      EventMethods.getAbstractChangeHandler(localEventIssueListner, v0).createEvent(v0, author, InMemoryEventType.REMOVE, timestamp, null, marker, (PersistentEventFactory) ServiceLocator.getBean("realtimeEventFactory"), null);
    } else if (EntityOperations.equals(v0, v1)) {
      ((PersistentEventImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(v0, "PersistentEvent"), "PersistentEvent")).makeClone(DnqUtils.cast(v0, "PersistentEvent"));
    }

  }
}
