/*
 * Two beans found by the program's component scan support the queue tests.
 * RecordingConsumerListener copies each non-null payload into one static list shared by all tests.
 * OldUsersEventHandler, while its flag is on, claims events and sets oldUsers on the first issue
 * it sees in each transaction. Each test changes its own issues and then uses awaitHeard to wait
 * for payloads that match those issues, because the list is never cleared.
 */
package jetbrains.youtrack.event.persistent

import jetbrains.charisma.event.InMemoryEventType
import jetbrains.exodus.core.dataStructures.Pair
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.event.TestProgram
import jetbrains.youtrack.event.issue.RemovedCommentEventHandlerImpl
import jetbrains.youtrack.persistent.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.springframework.stereotype.Component
import java.util.concurrent.CopyOnWriteArrayList

/** Hears what the queue hands to every EventConsumerListener (a bean of the test classpath, found by the program's scan). */
@Component
class RecordingConsumerListener : EventConsumerListener {
    /**
     * The listener offers no ping handlers; it only records payloads.
     */
    override val pingHandlers: Collection<PingHandler> = emptyList()
    override fun invoke(event: InMemoryEvent) {
        // Events without a payload are ignored.
        event.payload?.let { heard.add(it) }
    }

    companion object {
        /**
         * Copy-on-write because the test thread iterates the list while events are added
         * elsewhere; it is shared by every test and never cleared.
         */
        val heard = CopyOnWriteArrayList<Any>()
    }
}

/** While active, takes every event: the first issue of a transaction reports an old user, the others none. */
@Component
class OldUsersEventHandler : EventHandler {
    /**
     * Remembers the last transaction by identity, so only the first issue handled in each
     * transaction gets oldUsers.
     */
    private var last: EventProducerImpl.RingBufferTxn? = null

    override fun handleEvent(txn: EventProducerImpl.RingBufferTxn, issue: Entity, value: Pair<InMemoryEventType, Entity>): Boolean {
        // While inactive it returns false and changes nothing, so tests other than the old-users
        // one are unaffected.
        if (!active) return false
        if (last !== txn) {
            last = txn
            // The old-users list holds the issue's own id; this is what the test expects to see on
            // the first DirectDTO.
            txn.oldUsers = listOf(issue.id)
        }
        return true
    }

    companion object {
        /**
         * Volatile because the test thread sets it while handleEvent reads it, and the test's own
         * polling shows that the two may run on different threads.
         */
        @Volatile var active = false
    }
}

/** J2: a flushed transaction's events reach the consumer listeners through the queue, in order. */
class EventQueueTest {

    /**
     * Polls every 20 ms for up to 5 s. It returns whatever matched, even if there are fewer than
     * count, so the size assertions report a shortfall instead of hanging.
     */
    private fun <T> awaitHeard(count: Int, select: (Any) -> T?): List<T> {
        val deadline = System.currentTimeMillis() + 5000
        while (true) {
            val found = RecordingConsumerListener.heard.mapNotNull(select)
            if (found.size >= count || System.currentTimeMillis() > deadline) return found
            Thread.sleep(20)
        }
    }

    @Test
    fun `the events of a transaction are queued in order`() {
        TestProgram.app
        val issue = TestProgram.change("root") {
            val root = XdUser.findOrCreate("root")
            XdIssue.new(XdProject.new("Queue", TestProgram.unique("QUE"), root), root, "First")
        }
        val issueId = TestProgram.change(null) { issue.entity.id }
        TestProgram.change("root") { issue.summary = "Second"; issue.description = "Text"; issue.votes = 3 }
        val expected = TestProgram.change(null) {
            // Events with a member name are the three property changes; the creation event has
            // none and is left out.
            EventMethods.getPersistentEventsDirect(issue.entity, null).filter { it.getProperty("memberName") != null }.map { it.id }
        }
        val queued = awaitHeard(3) { (it as? IssueEventDTO)?.takeIf { it.issue == issueId && it.type == InMemoryEventType.MODIFY_PROPERTY } }
        // The queue must deliver the three changes in the same order as they are stored.
        assertEquals(expected, queued.map { it.persistentEvent })
        assertEquals(3, queued.size)
    }

    @Test
    fun `each issue's direct event carries only its own old users`() {
        val (a, b) = TestProgram.change("root") {
            val root = XdUser.findOrCreate("root")
            val project = XdProject.new("Queue", TestProgram.unique("QUE"), root)
            XdIssue.new(project, root, "A") to XdIssue.new(project, root, "B")
        }
        val ids = TestProgram.change(null) { setOf(a.entity.id, b.entity.id) }
        OldUsersEventHandler.active = true
        try {
            // Both issues change in one transaction, so the handler sets oldUsers only for the
            // first one.
            TestProgram.change("root") { a.summary = "A2"; b.summary = "B2" }
        } finally {
            OldUsersEventHandler.active = false
        }
        val direct = awaitHeard(2) { (it as? DirectDTO)?.takeIf { it.issue in ids } }
        assertEquals(2, direct.size)
        // The first direct event carries its own issue's id as its only old user, and the second
        // carries none.
        assertEquals(listOf(direct[0].issue), direct[0].oldUsers)
        assertNull(direct[1].oldUsers)
    }

    @Test
    fun `a removed comment is reported`() {
        val (issue, comment) = TestProgram.change("root") {
            val root = XdUser.findOrCreate("root")
            val issue = XdIssue.new(XdProject.new("Queue", TestProgram.unique("QUE"), root), root, "A")
            issue to XdIssueComment.new(issue, root, "Gone soon")
        }
        val commentId = TestProgram.change(null) { comment.entity.id }
        TestProgram.change("root") { comment.delete() }
        // Matches the removal report by the deleted comment's id, then checks that it names the
        // right issue.
        val removed = awaitHeard(1) { (it as? RemovedCommentEventHandlerImpl.CommentRemovedDTO)?.takeIf { it.target == commentId } }
        assertEquals(listOf(TestProgram.change(null) { issue.entity.id }), removed.map { it.issue })
        // After deletion, none of the issue's events still links to the comment.
        TestProgram.change(null) { assertTrue(EventMethods.getPersistentEventsDirect(issue.entity, null).none { it.getLink("target_IssueComment") != null }) }
    }
}
