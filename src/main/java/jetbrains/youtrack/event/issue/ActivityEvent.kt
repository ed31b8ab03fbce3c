/*
 * Issue event that carries one activity together with the issue it belongs to, typed issueActivity
 * by default.
 */
package jetbrains.youtrack.event.issue

import jetbrains.charisma.persistent.Issue
import jetbrains.youtrack.event.gaprest.Activity

open class ActivityEvent(open val activityRootIssue: Issue? = null, open val activity: Activity? = null, event: IssueEventType = IssueEventType.ISSUE_ACTIVITY)
    : IssueEvent(event) {

    /**
     * Throws when activityRootIssue is null.
     */
    open val id: String
        get() = activityRootIssue!!.id
}
