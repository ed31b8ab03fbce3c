/*
 * Issue event that carries text messages about one issue, typed issueMessage by default.
 */
package jetbrains.youtrack.event.issue

import jetbrains.charisma.persistent.Issue

open class MessageEvent(open val relatedIssue: Issue? = null,
                        open val messages: List<String> = arrayListOf(),
                        event: IssueEventType = IssueEventType.ISSUE_MESSAGE)
    : IssueEvent(event) {
    /**
     * Throws when relatedIssue is null.
     */
    open val id: String
        get() = relatedIssue!!.id
}
