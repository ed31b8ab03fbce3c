/*
 * Checks that an EventMergeConsumer added while the program runs receives a start call and a
 * finished merge for the issues it is enabled for. The one-time setup registers the shared
 * Recorder as a singleton bean and re-autowires EventMergeConsumersService so that it picks the
 * recorder up. It then sets a short idle time and restarts the lifecycle listener, and the
 * teardown puts the old idle time back. Each test makes an issue with newIssue, which enables the
 * recorder for it, and then changes that issue. heardFor waits for the expected number of entries,
 * takes them and resets the recorder. The expected strings are built from the issue's stored event
 * ids.
 */
package jetbrains.youtrack.event.merge

import jetbrains.charisma.event.EventMarker
import jetbrains.charisma.event.InMemoryEventType
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.api.events.EventMergeConsumer
import jetbrains.youtrack.event.TestProgram
import jetbrains.youtrack.event.persistent.EventMethods
import jetbrains.youtrack.event.persistent.PersistentEventFactory
import jetbrains.youtrack.event.persistent.XdRealEvent
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.util.Collections

/**
 * The program has no EventMergeConsumer of its own: like another part of the tracker, the test
 * registers one as a bean of the running context and has Spring inject the consumers into the
 * service again. The idle time comes from the setting, read by the lifecycle listener's start.
 */
class MergeConsumersTest {

    /** Hears the issues it is enabled for; records "start:<member>" and "merge:<author>:<first id>#<last id>". */
    class Recorder : EventMergeConsumer {
        /**
         * Both collections are synchronized because the test thread adds and removes entries while
         * heardFor polls for callbacks that arrive later and, as the polling implies, from
         * elsewhere.
         */
        val issues: MutableSet<String> = Collections.synchronizedSet(HashSet())
        val heard: MutableList<String> = Collections.synchronizedList(ArrayList())

        /**
         * Ids are compared as strings, so an issue that is not in issues (such as the unwatched
         * one in the second test) is never enabled, and its changes are not queued.
         */
        override fun isEnabled(issue: Entity) = issue.toIdString() in issues
        override fun onMergeStart(event: Entity) {
            heard += "start:" + XdRealEvent.wrap(event).memberName
        }
        override fun onMerge(merge: EventMerge) {
            heard += "merge:" + XdUser.wrap(merge.author).login + ":" + merge.id
        }
    }

    companion object {
        private val recorder = Recorder()
        /**
         * The idle time, in milliseconds, used both as the merge timeout property and as the base
         * of the waits in heardFor.
         */
        private const val IDLE = 1500L
        /**
         * Holds the idle time that was in force before setup, so that restoreIdleTime can put it
         * back for later test classes.
         */
        private var saved = 0L

        @BeforeAll
        @JvmStatic
        fun handInConsumer() {
            val context = TestProgram.app.context
            context.beanFactory.registerSingleton("jfRecordingMergeConsumer", recorder)
            // Registering the singleton alone does not reach a service bean that already exists;
            // autowireBean injects its dependencies again, so its consumer collection now includes
            // the recorder.
            context.autowireCapableBeanFactory.autowireBean(context.getBean(EventMergeConsumersService::class.java))
            // Read before the property is set, so the value saved is the one from before this
            // class ran.
            saved = EventMergeImpl.getTimeToWaitBeforeMerge()
            System.setProperty("jetbrains.youtrack.event.merge.timeout", IDLE.toString())
            // Started only after the property is set, so the listener takes up 1500 ms rather than
            // the default.
            context.getBean(EventMergeLifecycleListener::class.java).start()
        }

        @AfterAll
        @JvmStatic
        fun restoreIdleTime() {
            // Clearing the property alone would leave the static value at 1500, so the saved value
            // is also written back directly.
            System.clearProperty("jetbrains.youtrack.event.merge.timeout")
            EventMergeImpl.setTimeToWaitBeforeMerge(saved)
        }
    }

    /**
     * The issue is created as root before its id goes into recorder.issues, so its creation event
     * is never heard; the tests therefore expect nothing for ids[0].
     */
    private fun newIssue(): XdIssue = TestProgram.change("root") {
        val root = XdUser.findOrCreate("root")
        XdIssue.new(XdProject.new("Merge", TestProgram.unique("MRG"), root), root, "Start")
    }.also { issue -> TestProgram.change(null) { recorder.issues += issue.entity.toIdString() } }

    /**
     * Returns the issue's stored event ids in direct order: index 0 is the creation event, and the
     * later indexes follow the test's own changes.
     */
    private fun eventIds(issue: XdIssue): List<String> = TestProgram.change(null) {
        EventMethods.getPersistentEventsDirect(issue.entity, null).map { it.id.toString() }
    }

    private fun heardFor(issue: XdIssue, expected: Int): List<String> {
        // With IDLE = 1500 the deadline is 4 * 1500 + 3000 = 9000 ms. This allows for several idle
        // periods before the expected entries arrive.
        val until = System.currentTimeMillis() + 4 * IDLE + 3000
        // Polls every 50 ms and stops as soon as the expected count is reached or the deadline
        // passes.
        while (recorder.heard.size < expected && System.currentTimeMillis() < until) Thread.sleep(50)
        Thread.sleep(IDLE + 300) // nothing more may come
        // Copies before clearing, then disables the issue so that its leftovers cannot reach a
        // later test's recorder.
        return ArrayList(recorder.heard).also { recorder.heard.clear(); recorder.issues -= issue.entity.toIdString() }
    }

    @Test
    fun `a settled run of one author's changes reaches the consumer as one merge`() {
        val issue = newIssue()
        TestProgram.change("alice") { XdUser.findOrCreate("alice"); issue.summary = "Second" }
        TestProgram.change("alice") { issue.description = "More" }
        val ids = eventIds(issue)

        // Alice's two changes fall within one idle period and have the same author, so the
        // consumer receives one start (for summary, the first member) and one merge that spans
        // ids[1] to ids[2].
        assertEquals(listOf("start:summary", "merge:alice:${ids[1]}#${ids[2]}"), heardFor(issue, 2))
    }

    @Test
    fun `another author closes the run at once, system-marked changes and other issues are not queued`() {
        val issue = newIssue()
        // This issue never enters recorder.issues, so bob's change to it at the next steps
        // produces no entry.
        val other = TestProgram.change("root") { XdIssue.new(issue.project, issue.reporter, "Not watched") }
        TestProgram.change("alice") { XdUser.findOrCreate("alice"); issue.summary = "By alice" }
        // Bob's change ends alice's run at once: both starts come first, then alice's single-event
        // merge, then bob's merge when his idle time runs out.
        TestProgram.change("bob") { XdUser.findOrCreate("bob"); issue.summary = "By bob" }
        TestProgram.change("bob") { other.summary = "Unheard" }
        TestProgram.change("bob") {
            val marker = TestProgram.app.context.getBean("systemApplyEventMarker") as EventMarker
            // The event is created directly and stamped with the system-apply marker id. Bob's
            // merge still ends at ids[2], so this later, marked event is not part of any merge.
            val event = PersistentEventFactory().create(issue.entity, XdUser.findOrCreate("bob").entity, InMemoryEventType.MODIFY_PROPERTY, System.currentTimeMillis(), "description")
            XdRealEvent.wrap(event).marker = marker.id
        }
        val ids = eventIds(issue)

        // Four entries are expected; the extra wait in heardFor makes sure that a fifth entry
        // (from the marked event or the other issue) would show up here.
        assertEquals(listOf("start:summary", "start:summary", "merge:alice:${ids[1]}#${ids[1]}", "merge:bob:${ids[2]}#${ids[2]}"),
                heardFor(issue, 4))
    }
}
