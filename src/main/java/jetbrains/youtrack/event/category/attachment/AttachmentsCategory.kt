/*
 * Classifies events about issue attachment entities as a whole, under "ATTACHMENTS" with its own
 * renderer. An event matches only when it names no member and EntityEventCategory's match also
 * accepts it, which keeps member changes such as renames out of this category. For a matched event
 * it provides the predefined attachments field, an IssueAttachment-wrapped target, an activity
 * item, a proxy event and a notification adapter, each built fresh per event.
 */
package jetbrains.youtrack.event.category.attachment

import jetbrains.charisma.persistent.issue.IssueAttachment
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.event.adapter.AttachmentsEventAdapter
import jetbrains.youtrack.event.category.EntityEventCategory
import jetbrains.youtrack.event.category.PropertyCategory
import jetbrains.youtrack.event.category.RendererProvidingCategory
import jetbrains.youtrack.event.gaprest.impl.AttachmentActivityItem
import jetbrains.youtrack.event.renderer.AttachmentsEventRenderer
import jetbrains.youtrack.event.security.AttachmentProxyEvent
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.persistent.XdIssueAttachment
import org.springframework.stereotype.Service

@Service("attachmentsCategory")
class AttachmentsCategory : RendererProvidingCategory("ATTACHMENTS", AttachmentsEventRenderer()), EntityEventCategory, PropertyCategory {

    override fun match(e: Event): Boolean {
        // The null check runs first, so an event on a member such as "name" returns false without
        // calling the inherited match.
        return e.memberName == null && super<EntityEventCategory>.match(e)
    }

    override fun getField(event: Event): IField {
        // Looked up and cast on each call, like the other predefined field beans; a missing bean
        // fails only when this runs.
        return ServiceLocator.getBean("predefinedFieldAttachments") as IField
    }

    override fun getEntityType(): String {
        return XdIssueAttachment.entityType
    }

    override fun wrapTarget(target: Entity): IssueAttachment {
        return XodusDatabase.wrap(IssueAttachment::class.java, target)
    }

    override fun createActivity(e: Event): AttachmentActivityItem {
        return AttachmentActivityItem(e)
    }

    override fun createProxyEvent(e: Event): AttachmentProxyEvent {
        return AttachmentProxyEvent(e, this)
    }

    /**
     * No condition suppresses the adapter here, so every event that reaches this method gets one.
     */
    override fun createAdapter(e: Event): AttachmentsEventAdapter {
        return AttachmentsEventAdapter(e)
    }
}
