/*
 * Base for event refactorings that can run in two ways. apply runs them as a one-time refactoring
 * and then records them as applied whatever the outcome. applyReusable runs them on demand when
 * the configuration option named by optionKey is "true". Both paths go through execute, which has
 * the rule engine and the event issue listener ignore the current thread while doApply runs. Any
 * throwable becomes a false result. ordinal is only stored and exposed here.
 */
package jetbrains.youtrack.event.refactoring;

import jetbrains.charisma.event.EventIssueListener;
import jetbrains.charisma.main.ConfigurationParameter;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.application.RuleEngine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class ReusableEventRefactoring extends Refactoring {

  protected static Log log = LogFactory.getLog(ReusableEventRefactoring.class);

  /**
   * Name of the configuration parameter that applyReusable checks. It has to be set before
   * applyReusable is called.
   */
  private String optionKey;

  private int ordinal;

  public String getOptionKey() {
    return optionKey;
  }

  public void setOptionKey(String optionKey) {
    this.optionKey = optionKey;
  }

  public int getOrdinal() {
    return ordinal;
  }

  public void setOrdinal(int ordinal) {
    this.ordinal = ordinal;
  }

  public void apply(final Entity applicationMetaData) {
    // The result of execute is ignored here, so the refactoring is recorded as applied even when
    // doApply returns false or throws.
    execute();
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(ReusableEventRefactoring.this.getName(), applicationMetaData);
  }

  public boolean shouldApplyReusable() {
    // Only the exact lowercase string "true" enables the run. A missing parameter or any other
    // text gives false.
    return "true".equals(ConfigurationParameter.getParameter(optionKey));
  }

  public boolean applyReusable() {
    if (shouldApplyReusable()) {
      if (log.isInfoEnabled()) {
        log.info("Applying key " + optionKey);
      }
      return execute();
    }
    return false;
  }

  /**
   * The thread is registered with both beans before doApply and removed from them in reverse order
   * in finally, so it is unregistered whether doApply returns or throws.
   */
  private boolean execute() {
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    ((EventIssueListener) ServiceLocator.getBean("eventIssueListener")).addIgnoreThread();
    boolean result;
    try {
      result = doApply();
    } catch (Throwable t) {
      result = false;
      if (log.isWarnEnabled()) {
        log.warn(getName() + " refactoring failed due to " + t.getMessage());
      }
    } finally {
      ((EventIssueListener) ServiceLocator.getBean("eventIssueListener")).removeIgnoreThread();
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    }
    return result;
  }

  protected abstract boolean doApply();
}
