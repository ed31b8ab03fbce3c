/*
 * Supplies attachment-specific answers to the generic change handling in AbstractChangeHandler:
 * when an attachment counts as new, alive, deleted or ignored, where its creation and update times
 * go, and which issue an event about it belongs to. Each callback wraps the raw entity as
 * XdIssueAttachment before reading or writing it. The ignored property and link name sets, and the
 * content property reported as a stub change, tell the base class which member changes get
 * separate treatment.
 */
package jetbrains.youtrack.event.persistent.handler

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.event.persistent.AbstractChangeHandler
import jetbrains.youtrack.event.persistent.XdAbstractEvent
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueAttachment
import kotlinx.dnq.toXd
import kotlinx.dnq.util.hasChanges
import org.springframework.stereotype.Component

@Component
class AttachmentChangeHandler : AbstractChangeHandler<Entity>() {
    override fun isNew(attachment: Entity): Boolean {
        val xdAttachment = attachment.toXd<XdIssueAttachment>()
        // a changed draft flag or an issue that becomes reported also makes the attachment count as new
        return xdAttachment.isNew || xdAttachment.hasChanges(XdIssueAttachment::draft) ||
                xdAttachment.issue?.becomesReported == true
    }

    override fun setCreationTime(attachment: Entity, createdBy: Entity, created: Long) {
        attachment.toXd<XdIssueAttachment>().created = created
    }

    override fun setUpdatingTime(attachment: Entity, updatedBy: Entity, updated: Long) {
        attachment.toXd<XdIssueAttachment>().updated = updated
    }

    /**
     * isAlive and isDeleted read the same removed flag, so for an attachment they always return
     * opposite values.
     */
    override fun isAlive(attachment: Entity): Boolean = !attachment.toXd<XdIssueAttachment>().removed

    override fun isDeleted(attachment: Entity): Boolean = attachment.toXd<XdIssueAttachment>().removed

    override fun isIgnored(attachment: Entity): Boolean {
        val xdAttachment = attachment.toXd<XdIssueAttachment>()
        // An attachment is ignored if it is itself a draft or belongs to a draft issue; an
        // attachment with no issue is not ignored on that account.
        return xdAttachment.draft || xdAttachment.issue?.isDraft == true
    }

    override fun getIssue(target: Entity): Entity? {
        return target.toXd<XdIssueAttachment>().issue?.entity
    }

    /**
     * Points the event's target at the owning issue and returns that issue; with no issue the
     * event is left unchanged and null is returned.
     */
    override fun setIssue(target: Entity, event: Entity): Entity? {
        val issue = target.toXd<XdIssueAttachment>().issue
        issue?.let { event.toXd<XdAbstractEvent>().target = it.entity }
        return issue?.entity
    }

    override fun getIgnoredProps() = IGNORED_PROPERTIES

    override fun getIgnoredLinks() = IGNORED_LINKS

    override fun getTypeName(): String = XdIssueAttachment.entityType

    /**
     * Only the exact name content counts as a stub change; a name such as metaData is not a stub
     * change and appears in the ignored properties instead.
     */
    override fun isStubChange(memberName: String): Boolean {
        return STUB_PROPERTY == memberName
    }

    companion object {
        private val IGNORED_LINKS = setOf("author", "issue", "comment")
        private val IGNORED_PROPERTIES = setOf(
          "created", "metaData", "charset", "size", "mimeType", "jiraId", "extension", "removed", "updated"
        )
        private const val STUB_PROPERTY = "content"
    }
}
