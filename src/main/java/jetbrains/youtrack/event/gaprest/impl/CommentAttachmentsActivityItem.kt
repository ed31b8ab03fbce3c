/*
 * Lists the attachments linked to or unlinked from a comment by wrapping the event's added and
 * removed links as IssueAttachment.
 */
package jetbrains.youtrack.event.gaprest.impl

import jetbrains.charisma.persistent.issue.IssueAttachment
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.gaprest.db.wrap

open class CommentAttachmentsActivityItem(_event: Event? = null) : ActivityItemImpl(_event) {

    override val added: List<IssueAttachment>
        get() {
            // There is one entry per added link. This differs from the base class, which wraps
            // each link through the event category.
            return event.addedLinks.map { it.wrap<IssueAttachment>() }
        }

    override val removed: List<IssueAttachment>
        get() {
            // There is one entry per removed link, so the list is empty when no links were
            // removed.
            return event.removedLinks.map { it.wrap<IssueAttachment>() }
        }

}
