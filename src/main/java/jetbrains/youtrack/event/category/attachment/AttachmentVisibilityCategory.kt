/*
 * Classifies visibility changes on issue attachments under "ATTACHMENT_VISIBILITY" and supplies
 * the pieces VisibilityCategory asks for. The activity item type is chosen per event by isGroup.
 * The target is wrapped as IssueAttachment, and no linked entity is ever wrapped.
 */
package jetbrains.youtrack.event.category.attachment

import jetbrains.charisma.persistent.issue.IssueAttachment
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.AbstractEventCategory
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.category.VisibilityCategory
import jetbrains.youtrack.event.gaprest.impl.VisibilityActivityItem
import jetbrains.youtrack.event.gaprest.impl.VisibilityGroupActivityItem
import jetbrains.youtrack.event.gaprest.impl.VisibilityUserActivityItem
import jetbrains.youtrack.event.security.AttachmentProxyEvent
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.persistent.XdIssueAttachment
import org.springframework.stereotype.Service

@Service
class AttachmentVisibilityCategory : AbstractEventCategory("ATTACHMENT_VISIBILITY"), VisibilityCategory {

    override fun getEntityType(): String {
        return XdIssueAttachment.entityType
    }

    override fun createActivity(e: Event): VisibilityActivityItem {
        // When isGroup is true the event gets the group item; every other event, whatever its
        // content, gets the user item.
        return if (isGroup(e)) VisibilityGroupActivityItem(e) else VisibilityUserActivityItem(e)
    }

    override fun wrapTarget(target: Entity): IssueAttachment {
        return XodusDatabase.wrap(IssueAttachment::class.java, target)
    }

    /**
     * Returns null for any linked entity, so attachment visibility events carry no typed link
     * object.
     */
    override fun wrapLink(linkedEntity: Entity): Nothing? {
        return null
    }

    override fun createProxyEvent(e: Event): AttachmentProxyEvent {
        return AttachmentProxyEvent(e, this)
    }

}
