/*
 * Classifies edits of the "text" member of issue comments under "COMMENT". It matches through
 * EntityMemberEventCategory, names the predefined comment text field bean, wraps the target as
 * IssueComment and turns each event into a markup activity item. Notification depends on the
 * comment's current state: createAdapter reads the target's deleted flag when it is called and
 * returns no adapter for a deleted comment.
 */
package jetbrains.youtrack.event.category.comment

import jetbrains.charisma.persistent.IssueComment
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.AbstractEventCategory
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventNotificationAdapter
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.event.adapter.CommentTextEventAdapter
import jetbrains.youtrack.event.category.EntityMemberEventCategory
import jetbrains.youtrack.event.category.PropertyCategory
import jetbrains.youtrack.event.gaprest.impl.MarkupActivityItem
import jetbrains.youtrack.event.security.CommentProxyEvent
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.persistent.XdIssueComment
import org.springframework.stereotype.Service

@Service("commentTextCategory")
class CommentTextCategory : AbstractEventCategory("COMMENT"), EntityMemberEventCategory, PropertyCategory {
    override val acceptedMemberName = "text"

    override fun match(e: Event): Boolean {
        return super<EntityMemberEventCategory>.match(e)
    }

    override fun getField(event: Event): IField {
        // Resolved by bean name on each call; a missing bean or one of another type fails here
        // rather than at startup.
        return ServiceLocator.getBean("predefinedFieldCommentText") as IField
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

    // no notification for text changes of deleted comments
    override fun createAdapter(e: Event): EventNotificationAdapter? {
        // The flag is read from the stored comment at the moment this runs, not from the event's
        // old or new values.
        if (XdIssueComment.wrap(e.target).deleted) {
            return null
        }
        else {
            return CommentTextEventAdapter(e)
        }
    }

    override fun createActivity(e: Event): MarkupActivityItem {
        // Built from the event alone, whereas the markdown category passes an extra flag to the
        // same item type.
        return MarkupActivityItem(e)
    }
}
