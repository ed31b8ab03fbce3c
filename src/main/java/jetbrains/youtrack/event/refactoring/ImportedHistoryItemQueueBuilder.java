/*
 * Queue builder for imported history: it reports no delete range, skips persistent-event
 * processing with an info log, and its createItem yields ImportedHistoryItem so that events go
 * through the imported event factory.
 */
package jetbrains.youtrack.event.refactoring;

import jetbrains.exodus.entitystore.Entity;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.Nullable;

public class ImportedHistoryItemQueueBuilder extends MissedHistoryItemQueueBuilder {
  protected static Log log = LogFactory.getLog(ImportedHistoryItemQueueBuilder.class);

  public ImportedHistoryItemQueueBuilder(String actionName) {
    super(actionName);
  }

  public @Nullable
  Long getDeleteTill() {
    // Both bounds are null, so this builder marks no existing events for removal.
    return null;
  }

  public @Nullable
  Long getDeleteFrom() {
    return null;
  }

  /**
   * Replaces the inherited event step with a log message only, so no existing persistent events
   * are queued.
   */
  protected void populateWithPersistentEvents() {
    if (log.isInfoEnabled()) {
      log.info(actionName + ": Do not support events processing");
    }
  }

  @Override
  public AbstracrtHistoryItem createItem(Long timestamp, Entity oldValue, Entity newValue, Entity author) {
    return new ImportedHistoryItem(timestamp, oldValue, newValue, author);
  }
}
