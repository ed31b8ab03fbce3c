/*
 * Classifies changes of the "usesMarkdown" member of issue comments under "COMMENT_USES_MARKDOWN".
 * There is no match override here, so the inherited match decides which events belong. Targets are
 * wrapped as IssueComment and proxies are built as CommentProxyEvent. Its activity item reuses
 * MarkupActivityItem and passes it the new flag value.
 */
package jetbrains.youtrack.event.category.comment

import jetbrains.charisma.persistent.IssueComment
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.AbstractEventCategory
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.category.EntityMemberEventCategory
import jetbrains.youtrack.event.category.PropertyCategory
import jetbrains.youtrack.event.gaprest.impl.MarkupActivityItem
import jetbrains.youtrack.event.security.CommentProxyEvent
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.persistent.XdIssueComment
import org.springframework.stereotype.Service

@Service
class CommentUsesMarkdownCategory : AbstractEventCategory("COMMENT_USES_MARKDOWN"), EntityMemberEventCategory, PropertyCategory {
    override val acceptedMemberName = "usesMarkdown"

    override fun getEntityType(): String {
        return XdIssueComment.entityType
    }

    override fun wrapTarget(target: Entity): IssueComment {
        return XodusDatabase.wrap(IssueComment::class.java, target)
    }

    override fun createProxyEvent(e: Event): CommentProxyEvent {
        return CommentProxyEvent(e, this);
    }

    override fun createActivity(e: Event): MarkupActivityItem {
        // Switching markdown on passes true. The unchecked cast throws instead of building an item
        // if the new value is null or not a Boolean.
        return MarkupActivityItem(e, e.getNewPropertyValue() as Boolean)
    }
}
