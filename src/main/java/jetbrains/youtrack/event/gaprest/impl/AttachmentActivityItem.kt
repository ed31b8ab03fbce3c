/*
 * Shows an attachment event by placing its single target attachment on the added side when the
 * event type is ADD. For any other event type, the attachment goes on the removed side.
 */
package jetbrains.youtrack.event.gaprest.impl

import jetbrains.charisma.persistent.issue.IssueAttachment
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.persistent.XdEventType
import jetbrains.youtrack.gaprest.db.XodusDatabase

open class AttachmentActivityItem constructor(_event: Event? = null) : ActivityItemImpl(_event) {

    override val added: List<IssueAttachment>
        get() {
            // Compares against the ADD type entity, so any other type, not only a removal, counts
            // as removed.
            return if (event.type == XdEventType.ADD.entity) attachments() else emptyList()
        }

    override val removed: List<IssueAttachment>
        get() {
            return if (event.type == XdEventType.ADD.entity) emptyList() else attachments()
        }

    /**
     * Always a one-element list that wraps the event target as an IssueAttachment.
     */
    private fun attachments(): List<IssueAttachment> = listOf(XodusDatabase.wrap(IssueAttachment::class, event.target))

}
