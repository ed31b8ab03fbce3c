/*
 * Turns the deletion of an issue comment into a persistent event record. When an event that
 * recorded a comment being added finds that comment removed in the current transaction, the
 * handler writes a CommentRemovedDTO into the ring buffer's next slot. The DTO keeps the comment's
 * creation time, author and visibility lists, so later access checks can decide who may see the
 * removal without reading the comment entity.
 */
package jetbrains.youtrack.event.issue

import jetbrains.charisma.event.InMemoryEventType
import jetbrains.charisma.event.InMemoryTransactionEventsData
import jetbrains.exodus.core.dataStructures.Pair
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.events.EventTypeImpl
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl
import jetbrains.youtrack.event.persistent.EntityRemovedDTO
import jetbrains.youtrack.event.persistent.EventHandler
import jetbrains.youtrack.event.persistent.EventProducerImpl
import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component

@Component
class RemovedCommentEventHandlerImpl : EventHandler {
    override fun handleRemovedEvent(txn: EventProducerImpl.RingBufferTxn, event: Entity, data: InMemoryTransactionEventsData) {
        // Without a change author nothing is written, since the DTO needs author.id.
        val author = data.author ?: return
        // Three conditions must all hold: the target is an IssueComment, the changes tracker marks
        // it removed in this transaction, and the event's type is ADD.
        event.getLink(AbstractPersistentEventImpl.getTargetAssociationName(COMMENT))?.let { target ->
            if (target.type == COMMENT && data.changesTracker.isRemoved(target as TransientEntity) && EventTypeImpl.ADD.get() == event.getLink("type")) {
                event.getLink(AbstractPersistentEventImpl.getTargetAssociationName("Issue"))?.let { issue ->
                    val comment = target.toXd<XdIssueComment>()
                    // Visibility links are turned into lists of ids, so the DTO holds only ids and
                    // numbers, not the comment entity.
                    txn.next.set(CommentRemovedDTO(
                            issue.id,
                            target.id,
                            comment.created,
                            data.timestamp,
                            comment.author.entityId,
                            author.id,
                            comment.permittedGroup.asIterable().map { it.entityId }.toList(),
                            comment.permittedUser.asIterable().map { it.entityId }.toList()
                    ))
                }
            }
        }
    }

    /**
     * Delegates unchanged to the EventHandler default.
     */
    override fun handleEvent(txn: EventProducerImpl.RingBufferTxn, issue: Entity, value: Pair<InMemoryEventType, Entity>): Boolean {
        return super.handleEvent(txn, issue, value)
    }

    companion object {
        /**
         * Used both to build the target association name and to check the target's entity type.
         */
        val COMMENT = "IssueComment"
    }

    /**
     * Snapshot of a removed comment; oldGroups and oldUsers are the comment's visibility
     * restrictions.
     */
    data class CommentRemovedDTO(
            override val issue: EntityId,
            override val target: EntityId,
            override val created: Long,
            override val timestamp: Long,
            override val entityAuthor: EntityId,
            override val changeAuthor: EntityId,
            private val oldGroups: Collection<EntityId>,
            private val oldUsers: Collection<EntityId>
    ) : EntityRemovedDTO {
        /**
         * Looked up through the service locator on each read, not stored in the DTO.
         */
        override val category: EventCategory get() = ServiceLocator.getBean("commentsCategory") as EventCategory

        override fun isAccessible(user: XdUser, project: XdProject): Boolean {
            // Both checks must pass: READ_COMMENT in the project and the comment's former
            // visibility.
            return user.hasPermissionInProject(Permission.READ_COMMENT, project)
                    && isVisibilityPositive(user, oldUsers, oldGroups)
        }

        // A comment without visibility restrictions is visible to everyone
        private fun isVisibilityPositive(receiver: XdUser, oldUsers: Collection<EntityId>, oldGroups: Collection<EntityId>): Boolean {
            if (oldUsers.isEmpty() && oldGroups.isEmpty()) return true
            // A user listed directly passes without any group lookup.
            if (oldUsers.contains(receiver.entityId)) return true
            // Example: oldGroups {g1, g2} and a receiver in g2 returns true; a receiver in neither
            // group, and not listed as a user, returns false.
            val oldGroupsSet = oldGroups.toSet()
            return receiver.groups.entityIterable.any { oldGroupsSet.contains(it.id) }
        }
    }
}
