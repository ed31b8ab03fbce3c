/*
 * Represents the adding of a comment as an event. The issue entity is passed to the base class,
 * while the id, target, secondary entity, timestamp and author all come from the comment. The
 * category is looked up by bean name on every getCategory call.
 */
package jetbrains.youtrack.event.source

import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.AbstractDummyEvent
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueComment

class CommentAddEvent(private val comment: XdIssueComment, issue: XdIssue) : AbstractDummyEvent(issue.entity) {
    override fun getId(): Long = comment.entityId.localId
    override fun getSecondaryEntity(): Entity? = comment.entity
    override fun getTarget(): Entity = comment.entity
    override fun getTimestamp(): Long = comment.created
    override fun getAuthor(): Entity = comment.author.entity

    override fun getCategory(): EventCategory
        = ServiceLocator.getBean("commentsCategory") as EventCategory
}
