/*
 * Makes the same choice as HistoryItem, but builds its events with the imported event factory. An
 * item whose old and new values are the same entity produces no event here.
 */
package jetbrains.youtrack.event.refactoring;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.event.EventIssueListener;
import jetbrains.charisma.event.EventMarker;
import jetbrains.charisma.event.InMemoryEventType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.event.persistent.EventMethods;
import jetbrains.youtrack.event.persistent.ImportedPersistentEventFactory;

public class ImportedHistoryItem extends AbstracrtHistoryItem {

  public ImportedHistoryItem(final Long timestamp, final Entity oldValue, final Entity newValue, final Entity author) {
    super(timestamp, oldValue, newValue, author);
  }

  @Override
  protected void createEvent(EventIssueListener localEventIssueListner, EventMarker marker) {
    // With neither value present there is no event.
    if (EntityOperations.equals(v0, null) && EntityOperations.equals(v1, null)) {
      return;
    }

    // A new value alone gives ADD and an old value alone gives REMOVE. The branch for equal values
    // is empty, so unlike HistoryItem nothing is cloned, and two different non-null values are
    // ignored as well.
    if (EntityOperations.equals(v0, null)) {
      EventMethods.getAbstractChangeHandler(localEventIssueListner, v1).createEvent(v1, author, InMemoryEventType.ADD, timestamp, null, marker, (ImportedPersistentEventFactory) ServiceLocator.getBean("importedEventFactory"), null);
    } else if (EntityOperations.equals(v1, null)) {
      EventMethods.getAbstractChangeHandler(localEventIssueListner, v0).createEvent(v0, author, InMemoryEventType.REMOVE, timestamp, null, marker, (ImportedPersistentEventFactory) ServiceLocator.getBean("importedEventFactory"), null);
    } else if (EntityOperations.equals(v0, v1)) {
    }

  }


}
