package jetbrains.youtrack.core.watchFolder;

/** Kinds of notification rules a change can trigger. */
public enum RuleType {
  NOTIFY_ON_ISSUE_UPDATE, NOTIFY_ON_COMMENT_POST, NOTIFY_ON_NEW_ISSUE, NOTIFY_ON_ISSUE_RESOLVE, NOTIFY_ON_TIME_TRACKING, NOTIFY_ON_VOTE
}
