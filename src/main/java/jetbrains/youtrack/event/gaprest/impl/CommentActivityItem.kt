/*
 * Shows a comment event as one added comment, the event target, whatever the event type, with
 * nothing ever removed. It also exposes the user group most related to the comment author within
 * the event's issue, or null when none is found.
 */
package jetbrains.youtrack.event.gaprest.impl

import jetbrains.charisma.persistence.security.UserGroupImpl
import jetbrains.charisma.persistent.IssueComment
import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.gaprest.db.wrap

open class CommentActivityItem(_event: Event? = null) : ActivityItemImpl(_event) {

    override val added: List<IssueComment>
        get() {
            return comments()
        }

    /**
     * This is empty even for events that are not additions, because comments always reports only
     * the target as added.
     */
    override val removed: List<IssueComment>
        get() {
            return emptyList()
        }

    private fun comments() = listOf(event.target.wrap<IssueComment>())

    /**
     * The group is looked up from the event's issue and author on each access.
     */
    open val authorGroup: UserGroup?
        get() = UserGroupImpl.getMostRelatedGroup(event.issue, event.author)?.wrap<UserGroup>()

}
