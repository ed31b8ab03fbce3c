/*
 * Checks rebuilding and rollback of an issue's events on the HistoryInput scenario, through the
 * eventRollbackService bean and RollbackMethods. reconstructInMemoryReversedEvents returns events
 * newest first, optionally narrowed by an EventSelector time window. summaries() reduces those
 * events to "old>new" strings for the summary property. The undo test works inside one admin
 * change and calls revert() on the current transient session after rolling back, so the last
 * check, made in a new change, still sees the summary as "Third".
 */
package jetbrains.youtrack.event.rollback

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.events.EventSelector
import jetbrains.youtrack.event.TestProgram
import jetbrains.youtrack.event.persistent.EventMethods
import jetbrains.youtrack.event.rest.HistoryInput
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** J8: an issue's history rebuilt newest first with the recorded old and new values; undo to a time. */
class EventRollbackTest {
    private val input = HistoryInput()
    /**
     * The getter looks the bean up on each access, not once when the test instance is built.
     */
    private val service get() = ServiceLocator.getBean("eventRollbackService") as EventRollbackService

    /**
     * from and till become the EventSelector bounds. With both left null, all summary events come
     * back, as the first test expects.
     */
    private fun summaries(from: Long? = null, till: Long? = null) = TestProgram.change(input.admin) {
        service.reconstructInMemoryReversedEvents(EventSelector(input.issue.entity, null, from, till))
            .filter { it.memberName == "summary" }.map { "${it.oldPropertyValue}>${it.newPropertyValue}" }
    }

    @Test
    fun `history rebuilt newest first`() {
        TestProgram.change(input.admin) {
            val events = service.reconstructInMemoryReversedEvents(input.issue.entity).toList()
            // Timestamps equal to their own descending sort means the events come newest first;
            // equal timestamps are allowed.
            assertEquals(events.map { it.timestamp }.sortedDescending(), events.map { it.timestamp })
            // single() fails unless exactly one event's member name ends with the note field's
            // name.
            val note = events.single { it.memberName?.endsWith(input.note) == true }
            // The recorded old value is null, not the "No note" text the REST answer shows. The
            // event also carries the issue's project.
            assertEquals(listOf(null, "n1", input.issue.project.entity), listOf(note.oldPropertyValue, note.newPropertyValue, note.project))
        }
        assertEquals(listOf("Second>Third", "First>Second"), summaries())
    }

    @Test
    fun `a time window keeps the values its events had`() {
        // afterAlice lies between the two summary edits. With till only alice's First>Second is
        // kept, with from only the admin's Second>Third, and each keeps its own recorded pair.
        assertEquals(listOf("First>Second"), summaries(till = input.afterAlice))
        assertEquals(listOf("Second>Third"), summaries(from = input.afterAlice))
    }

    @Test
    fun `undo to a time and undo one event`() {
        TestProgram.change(input.admin) {
            val issue = input.issue.entity
            val stage = XdCustomFieldPrototype.findByName(input.stage)!!
            // The list field's link is named by the prototype's id, so its events are picked by
            // that memberName.
            val stageEvents = EventMethods.getPersistentEventsDirect(issue, null).filter { it.getProperty("memberName") == stage.id }
            // the list field: one change undone, then the issue back as it was after alice's change
            RollbackMethods.revert(stageEvents.last())
            // Persistent events come oldest first (see take(2) below), so the last stage event is
            // the change to Sprout. Undoing it gives Seed.
            assertEquals("Seed", issue.getLink(stage.id)?.getProperty("name"))
            // Drops the uncommitted undo so the next rollback starts again from the stored state.
            DnqUtils.getCurrentTransientSession().revert()
            RollbackMethods.revertToStateAfterTime(issue, input.afterAlice)
            // Rolling back to afterAlice leaves alice's summary and Seed but removes the admin's
            // later link.
            assertEquals(listOf("Second", 0, "Seed"), listOf(issue.getProperty("summary"), issue.getLinks("\$lrelates_to").toList().size, issue.getLink(stage.id)?.getProperty("name")))
            val (add, firstOfAlice) = EventMethods.getPersistentEventsDirect(issue, null).take(2)
            // The first event is the creation. Rolling back to before it returns null.
            assertEquals(null, RollbackMethods.revertToStateBefore(issue, add))
            RollbackMethods.revertToStateBefore(issue, firstOfAlice)
            // Before alice's first event the issue has its first summary, no description, no tags
            // and no list value.
            assertEquals(listOf("First", null, 0, null), listOf(issue.getProperty("summary"), issue.getBlobString("description"), issue.getLinks("tags").toList().size, issue.getLink(stage.id)))
            DnqUtils.getCurrentTransientSession().revert()
        }
        // Because the session was reverted, a new change still reads the admin's last summary.
        assertEquals("Third", TestProgram.change(input.admin) { input.issue.summary })
    }
}
