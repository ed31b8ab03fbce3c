/*
 * Runs at application start. It first deletes old persistent events up to an id given by a
 * configuration parameter, then applies each reusable event refactoring in ordinal order, and
 * records in one flag whether any of these steps reported doing work.
 */
package jetbrains.youtrack.event.refactoring;

import java.util.List;

import jetbrains.charisma.main.ConfigurationParameter;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.youtrack.api.application.AppLifecycleListenerAdapter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EventRecoveryInit extends AppLifecycleListenerAdapter {
  private List<ReusableEventRefactoring> refactorings;
  private final static String DELETE_EVENTS_TO_KEY = "jetbrains.youtrack.deleteEventsTo";

  private boolean myWasRecovered;
  protected static Log log = LogFactory.getLog(EventRecoveryInit.class);

  public EventRecoveryInit() {
    super();
  }

  /**
   * Stores the refactorings sorted by getOrdinal, which sets the order in which start applies
   * them.
   */
  public void setRefactorings(List<ReusableEventRefactoring> refactorings) {
    this.refactorings = ListSequence.fromList(refactorings).sort(new ISelector<ReusableEventRefactoring, Comparable<?>>() {
      public Comparable<?> select(ReusableEventRefactoring it) {
        return it.getOrdinal();
      }
    }, true).toListSequence();
  }

  @Override
  public void start() {
    setWasRecovered(deleteOldEvents());
    ListSequence.fromList(refactorings).visitAll(new IVisitor<ReusableEventRefactoring>() {
      public void visit(ReusableEventRefactoring it) {
        // applyReusable is evaluated before the flag is read, so each refactoring still runs after
        // an earlier one has set the flag to true.
        setWasRecovered(it.applyReusable() || getWasRecovered());
      }
    });
  }

  /**
   * Returns true once the parameter parses as a long and the deletion has run, even if the range
   * held no events. A missing or non-numeric value deletes nothing and returns false.
   */
  private boolean deleteOldEvents() {
    String parameter = ConfigurationParameter.getParameter(DELETE_EVENTS_TO_KEY);
    if (parameter != null) {
      try {
        Long toId = Long.parseLong(parameter);
        if (log.isInfoEnabled()) {
          log.info("Applying key " + DELETE_EVENTS_TO_KEY + "=" + toId);
        }
        EventImportUtil.deletePeristentEvents("Event deletion", null, toId);
        return true;
      } catch (NumberFormatException nfe) {
        if (log.isWarnEnabled()) {
          log.warn("Didn't apply key " + DELETE_EVENTS_TO_KEY + "=" + parameter + " due to wrong number format");
        }
        return false;
      }
    }
    return false;
  }

  public boolean getWasRecovered() {
    return myWasRecovered;
  }

  private void setWasRecovered(boolean value) {
    myWasRecovered = value;
  }
}
