/*
 * Classifies changes to the "deleted" member of issue comments under "COMMENT_TEMP_DELETED", with
 * matching taken unchanged from EntityMemberEventCategory. It wraps the target as IssueComment and
 * builds a CommentProxyEvent. It defines no field, activity item or adapter of its own.
 */
package jetbrains.youtrack.event.category.comment

import jetbrains.charisma.persistent.IssueComment
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.AbstractEventCategory
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.category.EntityMemberEventCategory
import jetbrains.youtrack.event.category.PropertyCategory
import jetbrains.youtrack.event.security.CommentProxyEvent
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.persistent.XdIssueComment
import org.springframework.stereotype.Service

@Service("commentTemporarilyDeletedCategory")
class CommentTemporarilyDeletedCategory : AbstractEventCategory("COMMENT_TEMP_DELETED"), EntityMemberEventCategory, PropertyCategory {
    /**
     * Matching adds no check on the old or new value, so the direction of the flag change does not
     * affect whether an event matches here.
     */
    override val acceptedMemberName = "deleted"

    override fun match(e: Event): Boolean {
        return super<EntityMemberEventCategory>.match(e)
    }

    override fun getEntityType(): String {
        return XdIssueComment.entityType
    }

    override fun wrapTarget(target: Entity): IssueComment {
        return XodusDatabase.wrap(IssueComment::class.java, target)
    }

    override fun createProxyEvent(e: Event): CommentProxyEvent {
        return CommentProxyEvent(e, this);
    }
}
