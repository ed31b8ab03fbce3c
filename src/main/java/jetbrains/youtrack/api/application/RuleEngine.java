package jetbrains.youtrack.api.application;

/** The workflow rule engine; changes made by an ignored thread run no rules. */
public interface RuleEngine {
  /** The current thread's changes run no rules until removeIgnoreThread. */
  void addIgnoreThread();

  /**
   * Call in a finally block after addIgnoreThread, or the thread stays ignored.
   */
  void removeIgnoreThread();
}
