/*
 * Defines the COMMENT_VISIBILITY event category for issue comment entities. It turns each event
 * into a CommentProxyEvent and wraps targets as IssueComment. It also builds visibility activity
 * items, which are either group or user items. Linked entities are never wrapped.
 */
package jetbrains.youtrack.event.category.comment

import jetbrains.charisma.persistent.IssueComment
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.AbstractEventCategory
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.category.VisibilityCategory
import jetbrains.youtrack.event.gaprest.impl.VisibilityActivityItem
import jetbrains.youtrack.event.gaprest.impl.VisibilityGroupActivityItem
import jetbrains.youtrack.event.gaprest.impl.VisibilityUserActivityItem
import jetbrains.youtrack.event.security.CommentProxyEvent
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.persistent.XdIssueComment

import org.springframework.stereotype.Service

@Service
class CommentVisibilityCategory : AbstractEventCategory("COMMENT_VISIBILITY"), VisibilityCategory {

    override fun getEntityType(): String = XdIssueComment.entityType

    override fun createProxyEvent(e: Event): CommentProxyEvent {
        return CommentProxyEvent(e, this)
    }

    override fun wrapTarget(target: Entity): IssueComment {
        return XodusDatabase.wrap(IssueComment::class, target)
    }

    /**
     * Always null, so events in this category never expose a linked entity as an object.
     */
    override fun wrapLink(linkedEntity: Entity): Nothing? = null

    /**
     * When isGroup(e) is true the item describes a group visibility change; otherwise it describes
     * a user visibility change.
     */
    override fun createActivity(e: Event): VisibilityActivityItem = if (isGroup(e)) {
        VisibilityGroupActivityItem(e)
    } else {
        VisibilityUserActivityItem(e)
    }
}
