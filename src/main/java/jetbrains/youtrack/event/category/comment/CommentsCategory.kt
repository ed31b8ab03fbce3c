/*
 * Defines the COMMENTS event category for issue comment entities, registered under the bean name
 * "commentsCategory". It wraps targets as IssueComment, wraps events in CommentProxyEvent, turns
 * each event into a CommentActivityItem and reports the predefined comments field as the event's
 * field.
 */
package jetbrains.youtrack.event.category.comment

import jetbrains.charisma.persistent.IssueComment
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.AbstractEventCategory
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.event.category.AddEntityCategory
import jetbrains.youtrack.event.gaprest.impl.CommentActivityItem
import jetbrains.youtrack.event.security.CommentProxyEvent
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.persistent.XdIssueComment

import org.springframework.stereotype.Service

@Service("commentsCategory")
class CommentsCategory : AbstractEventCategory("COMMENTS"), AddEntityCategory {

    override fun getEntityType(): String = XdIssueComment.entityType

    override fun createProxyEvent(e: Event): CommentProxyEvent {
        return CommentProxyEvent(e, this)
    }

    /**
     * The bean is looked up by name on every call; the cast fails at runtime if that bean is not
     * an IField.
     */
    override fun getField(event: Event) = ServiceLocator.getBean("predefinedFieldComments") as IField

    override fun wrapTarget(target: Entity) = XodusDatabase.wrap(IssueComment::class, target)

    override fun createActivity(e: Event): CommentActivityItem = CommentActivityItem(e)
}
