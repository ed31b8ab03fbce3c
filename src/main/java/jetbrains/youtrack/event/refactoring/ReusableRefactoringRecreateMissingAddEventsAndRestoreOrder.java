/*
 * Recreates persistent events through a FixingHolesIncrementalHistoryItemQueueBuilder, starting
 * from an optional timestamp read from configuration. It stops and returns false if any imported
 * ADD event exists, if the timestamp parameter is not a valid long, or if the builder reports
 * nothing to recreate. It returns true only after recreatePersistentEvents has been called.
 */
package jetbrains.youtrack.event.refactoring;

import jetbrains.charisma.main.ConfigurationParameter;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.api.events.EventTypeImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReusableRefactoringRecreateMissingAddEventsAndRestoreOrder extends ReusableEventRefactoring {

  private static final String RECREATE_EVENTS_FROM_KEY = "jetbrains.youtrack.recreateEventsFrom";
  /**
   * This field hides the parent's static log, so messages from this class are logged under its own
   * name.
   */
  protected static Log log = LogFactory.getLog(ReusableRefactoringRecreateMissingAddEventsAndRestoreOrder.class);

  protected boolean doApply() {
    // Any ImportedPersistentEvent of type ADD cancels the whole run before configuration is read.
    if (!(QueryOperations.isEmpty(QueryOperations.query(null, "ImportedPersistentEvent", new LinkEqual("type", EventTypeImpl.ADD.get()))))) {
      if (log.isInfoEnabled()) {
        log.info("Persistent events recreation is canceled due to presence of ImportedPersistentEvents with type ADD");
      }
      return false;
    }

    String actionName = "Recreate events restoring missed";

    String timeParameter = ConfigurationParameter.getParameter(RECREATE_EVENTS_FROM_KEY);
    // Stays null when the key is absent, and null is passed to the builder unchanged.
    Long timestamp = null;
    if (timeParameter != null) {
      try {
        // Long.parseLong does not trim, so "1500" gives 1500, while "abc" or " 1500" throws and
        // makes the method return false.
        timestamp = Long.parseLong(timeParameter);
        if (log.isInfoEnabled()) {
          log.info("Applying key " + RECREATE_EVENTS_FROM_KEY + "=" + timestamp);
        }
      } catch (NumberFormatException nfe) {
        if (log.isWarnEnabled()) {
          log.warn("Didn't apply key " + RECREATE_EVENTS_FROM_KEY + "=" + timeParameter + " due to wrong number format");
        }
        return false;
      }
    }
    HistoryItemQueueBuilderDetectingDeleteRange qb = new FixingHolesIncrementalHistoryItemQueueBuilder(actionName, timestamp);
    // populate fills the builder, and only after that is notNeccecaryToRecreate consulted to
    // decide whether recreation goes ahead.
    qb.populate();
    if (qb.notNeccecaryToRecreate()) {

      if (log.isInfoEnabled()) {
        log.info(actionName + ": No new entities without events, recreation is canceled");
      }
      return false;
    }
    EventImportUtil.recreatePersistentEvents(actionName, qb);

    return true;
  }

}
