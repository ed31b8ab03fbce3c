/*
 * Tests how MergeMethods and the merge event source group an issue's events into merges. The
 * history built by HistoryInput yields three groups: admin, alice, admin. The first test compares
 * the direct, visible and reversed views of those groups. The second adds alice's changes to show
 * that changes of one member fold together and that a short idle time splits groups. The third
 * reads the same history through EventMergeSource and checks which categories
 * IssueModifyEventSource offers.
 */
package jetbrains.youtrack.event.merge

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.events.EventSelector
import jetbrains.youtrack.event.TestProgram
import jetbrains.youtrack.event.rest.HistoryInput
import jetbrains.youtrack.event.source.EventMergeSource
import jetbrains.youtrack.event.source.IssueModifyEventSource
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** J10: one author's changes within the idle time form one group; one stream from the event sources. */
class MergeTest {
    /**
     * JUnit creates a new test instance for each method by default, so each test gets a new
     * HistoryInput with its own issue.
     */
    private val input = HistoryInput()

    @Test
    fun `groups by author`() {
        TestProgram.change(input.admin) {
            val merges = MergeMethods.getDirectEventMerges(input.issue.entity).toList()
            // Authors are compared by the stored login property; the author order follows the
            // fixture's runs of changes.
            assertEquals(listOf(input.admin, input.alice, input.admin), merges.map { it.author.getProperty("login") })
            // the issue page leaves out the creation
            assertEquals(merges.drop(1).map { it.lastTimestamp }, MergeMethods.getVisibleRenderableMergedEvents(input.issue.entity).map { it.lastTimestamp })
            // Reverse merges must match the direct ones exactly reversed, compared by each merge's
            // last timestamp.
            assertEquals(merges.reversed().map { it.lastTimestamp }, MergeMethods.getReverseEventMerges(input.issue.entity).map { it.lastTimestamp })
        }
    }

    @Test
    fun `changes of a member fold into one, and idle time splits groups`() {
        fun summaries() = TestProgram.change(input.alice) {
            // For each merge, keeps only its summary proxy events and renders each as "old>new",
            // so a merge with no summary change gives an empty list.
            MergeMethods.getDirectEventMerges(input.issue.entity).map { m -> m.proxyEvents.filter { it.memberName == "summary" }.map { "${it.oldPropertyValue}>${it.newPropertyValue}" } }
        }
        TestProgram.change(input.alice) { input.issue.summary = "Fourth" }
        TestProgram.change(input.alice) { input.issue.summary = "Fifth" }
        // Alice's two changes start a fourth merge after admin's group. Within it, Third>Fourth
        // and Fourth>Fifth fold into one event, Third>Fifth.
        assertEquals(listOf(listOf(), listOf("First>Second"), listOf("Second>Third"), listOf("Third>Fifth")), summaries())
        val idle = EventMergeImpl.getTimeToWaitBeforeMerge()
        try {
            // A 10 ms idle time plus a 20 ms sleep puts the next change past the idle time since
            // Fifth, so Fifth>Sixth opens a new group instead of folding into Third>Sixth.
            EventMergeImpl.setTimeToWaitBeforeMerge(10)
            Thread.sleep(20)
            TestProgram.change(input.alice) { input.issue.summary = "Sixth" }
            assertEquals(listOf("Fifth>Sixth"), summaries().last())
        } finally {
            // Restored in finally so that a failed assertion does not leave the 10 ms idle time in
            // place for other tests.
            EventMergeImpl.setTimeToWaitBeforeMerge(idle)
        }
    }

    @Test
    fun `one stream from the sources`() {
        TestProgram.change(input.admin) {
            val source = ServiceLocator.getBean("eventMergeSource") as EventMergeSource
            val events = source.getDirectEvents(EventSelector(input.issue.entity)).toList()
            // The stream from the source must already be in timestamp order; sorting must not
            // change it.
            assertEquals(events.map { it.timestamp }.sorted(), events.map { it.timestamp })
            val categories = events.map { it.category.name }
            // The first event must be the creation. The fixture contributes two comment events and
            // two summary changes.
            assertEquals(listOf("CREATED"), categories.take(1))
            assertEquals(2, categories.count { it == "COMMENTS" })
            assertEquals(2, categories.count { it == "SUMMARY" })
            // The source's own merges must match the author grouping from MergeMethods.
            assertEquals(listOf(input.admin, input.alice, input.admin), source.getDirectEventMerges(EventSelector(input.issue.entity)).map { it.author.getProperty("login") })
            // the history source offers the categories it does not leave to the add sources
            val modify = ServiceLocator.getBean("issueModifyEventSource") as IssueModifyEventSource
            val added = listOf("issueCreatedCategory", "commentsCategory").map { ServiceLocator.getBean(it) as EventCategory }
            // The message shows the actual category list if either check fails.
            assertTrue(modify.categories.none { it in added }, modify.categories.toString())
            assertTrue(modify.categories.any { it.name == "SUMMARY" }, modify.categories.toString())
        }
    }
}
