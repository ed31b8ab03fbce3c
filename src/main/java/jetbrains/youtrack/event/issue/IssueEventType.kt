/*
 * Lists the issue event kinds, each paired with the string id that IssueEvent.eventType reports.
 */
package jetbrains.youtrack.event.issue

enum class IssueEventType(val id: String) {
    ISSUE_UPDATE("issueUpdate"),
    ISSUE_ACTIVITY("issueActivity"),
    ISSUE_MESSAGE("issueMessage")
}
