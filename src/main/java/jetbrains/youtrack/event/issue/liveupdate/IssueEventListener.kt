/*
 * Holds the live-update subscribers of one issue, keyed by user, and pushes events, removals,
 * direct messages and pings to them over server-sent events. Subscriptions are added under a lock
 * into a persistent map, while each send method reads a snapshot of that map without taking the
 * lock. For each user in the snapshot, a send method checks read access to the issue, and
 * sometimes visibility of the event, before it builds a chunk per subscription and passes it to a
 * SubscriptionsQueue. Each queue is closed when its `use` block ends.
 */
package jetbrains.youtrack.event.issue.liveupdate

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import jetbrains.charisma.main.getPrincipalManager
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.IssueImpl
import jetbrains.dnq.lang.asPersistentClass
import jetbrains.exodus.core.dataStructures.persistent.Persistent23TreeMap
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.event.liveupdate.EntityWrapper
import jetbrains.youtrack.event.liveupdate.SubscriptionsQueue
import jetbrains.youtrack.event.liveupdate.assertStores
import jetbrains.youtrack.event.liveupdate.get
import jetbrains.youtrack.event.liveupdate.wrapped
import jetbrains.youtrack.event.persistent.EntityRemovedDTO
import jetbrains.youtrack.event.persistent.PingHandler
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.toXd

import org.glassfish.jersey.media.sse.OutboundEvent

/**
 * Implements PingHandler, so handlePing sends pings to every subscriber of the `issue` given at
 * construction.
 */
internal class IssueEventListener(val container: IssueListenerContainer, val issue: TransientEntity) : PingHandler {
    /**
     * Maps a wrapped user to that user's subscriptions; readers work on a snapshot from beginRead,
     * so a write does not change a read already in progress.
     */
    val map: Persistent23TreeMap<EntityWrapper, List<IssueSubscription>> = Persistent23TreeMap()

    /**
     * Serializes writers of `map` and is also handed to each SubscriptionsQueue.
     */
    private val lock = ReentrantLock()

    fun addSubscription(user: TransientEntity, subscription: IssueSubscription) {
        assertStores(issue, user)
        lock.withLock {
            // The copy-on-write transaction only takes effect at endWrite, and the lock keeps two
            // concurrent adds from overwriting each other's list.
            val mutableMap = map.beginWrite()
            // Builds a new list with the subscription appended, so a user's second subscription is
            // kept next to the first rather than replacing it.
            mutableMap.put(user.wrapped, (mutableMap[user] ?: listOf()) + subscription)
            mutableMap.endWrite()
        }
    }

    /**
     * Writes the event to every subscriber who may read the issue and see the event
     */
    fun writeForIssue(issue: Issue, event: Event, createChunk: (IssueSubscription) -> OutboundEvent) {
        SubscriptionsQueue(map, lock).use { queue ->
            map.beginRead().forEach {
                val user = it.key.entity
                // The && short-circuits, so event.isVisible runs, with the temporary principal
                // switch, only for users who can read the issue.
                val canRead = (issue.entity.asPersistentClass() as IssueImpl).isAccessible(Operation.READ, user, issue.entity) &&
                        getPrincipalManager().let { principalManager ->
                            // the event visibility is checked on behalf of the subscriber
                            try {
                                principalManager.setTemporaryServerPrincipal(user)
                                event.isVisible()
                            } finally {
                                // Runs in finally so that an exception from isVisible cannot leave
                                // the subscriber set as the server principal for later code.
                                principalManager.unsetTemporaryServerPrincipal()
                            }
                        }
                if (canRead) {
                    it.value.forEach { subscription -> queue.doHandleSubscription(issue.entity, createChunk(subscription), subscription, user) }
                }
            }
        }
    }

    private val Issue.xdProject: XdProject get() = this.project!!.entity.toXd<XdProject>()

    private fun XdUser.isVisibilityPositive(oldUsers: Collection<EntityId>, oldGroups: Collection<EntityId>): Boolean {
        return when {
            oldUsers.isEmpty() && oldGroups.isEmpty() -> true
            oldUsers.contains(entityId) -> true
            else -> {
                val oldGroupsSet = oldGroups.toSet()
                groups.entityIterable.any { it.id in oldGroupsSet }
            }
        }
    }

    /**
     * Sends notice of a removed entity to users who can read the issue and who either did the
     * removal or pass the DTO's own access check for the issue's project.
     */
    fun writeForIssueRemovedEntity(issue: Issue,
                                   removeAuthor: XdUser,
                                   dto: EntityRemovedDTO,
                                   createChunk: (IssueSubscription) -> OutboundEvent) {
        SubscriptionsQueue(map, lock).use { queue ->
            map.beginRead().forEach {
                val user = it.key.entity
                val canReadIssue = (issue.entity.asPersistentClass() as IssueImpl).isAccessible(Operation.READ, user, issue.entity)
                val currentUser = user.toXd<XdUser>()
                // The author short-circuits the project check; for anyone else, issue.xdProject
                // throws if the issue has no project.
                val canRead = canReadIssue && (currentUser == removeAuthor || dto.isAccessible(currentUser, issue.xdProject))
                if (canRead) it.value.forEach { subscription -> queue.doHandleSubscription(issue.entity, createChunk(subscription), subscription, user) }
            }
        }
    }

    /**
     * Targets one user only; unlike writeForIssue, it checks no event visibility.
     */
    fun writeIssueMsg(issue: Issue, user: TransientEntity, createChunk: (IssueSubscription) -> OutboundEvent) {
        SubscriptionsQueue(map, lock).use { queue ->
            val list = map.beginRead()[user] ?: return
            if (list.isEmpty()) return
            val canRead = (issue.entity.asPersistentClass() as IssueImpl).isAccessible(Operation.READ, user, issue.entity)
            if (!canRead) return
            list.forEach { queue.doHandleSubscription(issue.entity, createChunk(it), it, user) }
        }
    }


    /**
     * Checks no access at all and uses the listener's own issue, not one passed in by a caller.
     */
    override fun handlePing() {
        SubscriptionsQueue(map, lock).use { queue ->
            map.beginRead().forEach {
                val user = it.key.entity
                it.value.forEach { subscription -> queue.doHandlePing(issue, subscription, user) }
            }
        }
    }

    // not locked
    internal fun close() {
        // Closes every subscription in the current snapshot but leaves the map entries in place; a
        // close that throws stops the loop.
        map.beginRead().forEach { it.value.forEach { subscription -> subscription.close() } }
    }
}
