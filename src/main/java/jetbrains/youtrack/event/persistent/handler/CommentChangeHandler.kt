/*
 * Adapts issue comments to the generic change handling of AbstractChangeHandler: it decides
 * whether a comment is new, removed or ignored, stamps creation and update data, and attaches
 * events to the comment's issue. Reads go through XdBaseIssueComment, while the time setters cast
 * to XdIssueComment. Only the text property counts as an updating change and as a property whose
 * newlines are fixed. Timestamps and the author, updatedBy, project and issue links are listed as
 * ignored.
 */
package jetbrains.youtrack.event.persistent.handler

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.event.persistent.AbstractChangeHandler
import jetbrains.youtrack.event.persistent.XdAbstractEvent
import jetbrains.youtrack.persistent.XdBaseIssueComment
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component

@Component
class CommentChangeHandler : AbstractChangeHandler<Entity>() {
    override fun isNew(comment: Entity): Boolean {
        val xdComment = comment.toXd<XdBaseIssueComment>()
        // The issue is read here without a null check. A comment also counts as new when its issue
        // is becoming reported, even if the comment itself already exists.
        return xdComment.isNew || xdComment.issue.becomesReported
    }

    override fun setCreationTime(comment: Entity, createdBy: Entity, created: Long) {
        val xdComment = comment.toXd<XdIssueComment>()
        xdComment.created = created
    }

    /**
     * Unlike the attachment handler, this stores the passed-in updatedBy user as well as the
     * timestamp.
     */
    override fun setUpdatingTime(comment: Entity, updatedBy: Entity, updated: Long) {
        val xdComment = comment.toXd<XdIssueComment>()
        xdComment.updated = updated
        xdComment.updatedBy = updatedBy.toXd<XdUser>()
    }

    override fun isUpdatingChange(memberName: String): Boolean {
        return TEXT_PROPERTY_NAME == memberName
    }

    override fun isAlive(comment: Entity): Boolean {
        val xdComment = comment.toXd<XdBaseIssueComment>()
        return !xdComment.isRemoved
    }

    override fun isDeleted(comment: Entity): Boolean {
        val xdComment = comment.toXd<XdBaseIssueComment>()
        return xdComment.isRemoved
    }

    /**
     * Comments are ignored only through their issue: any comment on a draft issue is ignored,
     * whatever the comment's own state.
     */
    override fun isIgnored(comment: Entity): Boolean {
        val xdComment = comment.toXd<XdBaseIssueComment>()
        return xdComment.issue.isDraft
    }

    override fun getIssue(target: Entity): Entity? {
        return target.toXd<XdBaseIssueComment>().issue.entity
    }

    /**
     * Sets the event's target to the issue entity and returns that same entity, which matches what
     * getIssue reports for this comment.
     */
    override fun setIssue(target: Entity, event: Entity): Entity? {
        val issue = target.toXd<XdBaseIssueComment>().issue.entity
        event.toXd<XdAbstractEvent>().target = issue
        return issue
    }

    override fun getIgnoredProps() = IGNORED_PROPERTIES

    override fun getIgnoredLinks() = IGNORED_LINKS

    override fun getTypeName(): String = XdIssueComment.entityType

    override fun isFixedNewLinesProps(propertyName: String): Boolean {
        return TEXT_PROPERTY_NAME == propertyName
    }

    companion object {
        private val IGNORED_PROPERTIES = setOf("created", "updated")
        private val IGNORED_LINKS = setOf("author", "updatedBy", "project", "issue")
        private const val TEXT_PROPERTY_NAME = "text"
    }
}
