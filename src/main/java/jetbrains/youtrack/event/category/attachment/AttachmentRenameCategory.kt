/*
 * Classifies events that rename an existing issue attachment, under the "ATTACHMENT_RENAME" key
 * with its own renderer. Matching comes from EntityMemberEventCategory, keyed on the "name" member
 * and narrowed to changes that had an earlier value. The other overrides supply the attachment
 * entity type, a predefined field bean looked up by name, a typed wrapper for the target entity
 * and a proxy event tied to this category.
 */
package jetbrains.youtrack.event.category.attachment

import jetbrains.charisma.persistent.issue.IssueAttachment
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.event.category.EntityMemberEventCategory
import jetbrains.youtrack.event.category.PropertyCategory
import jetbrains.youtrack.event.category.RendererProvidingCategory
import jetbrains.youtrack.event.renderer.AttachmentRenameEventRenderer
import jetbrains.youtrack.event.security.AttachmentProxyEvent
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.persistent.XdIssueAttachment
import org.springframework.stereotype.Service

@Service("attachmentRenameCategory")
class AttachmentRenameCategory : RendererProvidingCategory("ATTACHMENT_RENAME", AttachmentRenameEventRenderer()), EntityMemberEventCategory, PropertyCategory {
    /**
     * Member name this category supplies to the EntityMemberEventCategory contract.
     */
    override val acceptedMemberName = "name"

    // only a change of an existing name counts as a rename
    override fun match(e: Event): Boolean {
        // A null old value, such as the first time a name is assigned, makes this return false
        // even when the inherited check passes.
        return super<EntityMemberEventCategory>.match(e) && e.oldPropertyValue != null
    }

    override fun getField(event: Event): IField {
        // The bean is looked up and cast on every call, so a missing or differently typed bean
        // fails here at call time.
        return ServiceLocator.getBean("predefinedFieldAttachmentName") as IField
    }

    override fun getEntityType(): String {
        return XdIssueAttachment.entityType
    }

    override fun wrapTarget(target: Entity): IssueAttachment {
        return XodusDatabase.wrap(IssueAttachment::class.java, target)
    }

    override fun createProxyEvent(e: Event): AttachmentProxyEvent {
        return AttachmentProxyEvent(e, this)
    }
}
