/*
 * Checks that the user-merge handler moves the authorship of events. The issue is created by a
 * unique user "from", which gives one event. Another user, "gone", makes one summary change. Then
 * 10,050 extra events are authored by "from". Merging "from" into "into" must move all 10,051 of
 * them, and deleting "gone" must move its one event to the deleted-user account.
 */
package jetbrains.youtrack.event.persistent

import jetbrains.charisma.plugins.UserMergeHandler
import jetbrains.charisma.event.InMemoryEventType
import jetbrains.exodus.query.LinkEqual
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.event.TestProgram
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** J6: merging a user into another, and deleting one, moves the authors of all their events. */
class EventUserMergeTest {

    /**
     * Counts every AbstractPersistentEvent whose author link is the given user, across all issues.
     */
    private fun authored(login: String) =
            QueryOperations.query(null, "AbstractPersistentEvent", LinkEqual("author", XdUser.findOrCreate(login).entity)).count()

    @Test
    fun `merge and delete move every event, more than one page of them`() {
        // Unique logins keep the counts free of events from other tests or runs.
        val (from, into, gone) = listOf("from", "into", "gone").map { TestProgram.unique(it) }
        val issue = TestProgram.change(from) {
            val root = XdUser.findOrCreate("root")
            XdIssue.new(XdProject.new("Merge", TestProgram.unique("MRG"), root), XdUser.findOrCreate(from), "Merged")
        }
        TestProgram.change(gone) { XdUser.findOrCreate(gone); issue.summary = "Changed" }
        // more than one page (10,000) of events, made the way the change handlers make them
        TestProgram.change(null) {
            val factory = ServiceLocator.getBean("realtimeEventFactory") as PersistentEventFactory
            val author = XdUser.findOrCreate(from).entity
            // Timestamps run from 0 to 10,049; only the count and the author matter here.
            repeat(10_050) { factory.create(issue.entity, author, InMemoryEventType.MODIFY_PROPERTY, it.toLong(), "votes") }
        }
        // 10,050 factory events plus the creation event that "from" authored give 10,051.
        TestProgram.change(null) { assertEquals(10_051, authored(from)) }

        TestProgram.change("root") { (TestProgram.app.context.getBean("eventUserMergeHandler") as UserMergeHandler).userMerged(XdUser.findOrCreate(from).entity, XdUser.findOrCreate(into).entity) }
        TestProgram.change("root") { (TestProgram.app.context.getBean("eventUserMergeHandler") as UserMergeHandler).userDeleted(XdUser.findOrCreate(gone).entity, XdUser.findOrCreate(into).entity) }
        TestProgram.change(null) {
            assertEquals(0, authored(from))
            // "into" gets all of from's events, but gone's event is not added to it; the next
            // check finds that event under the login deletedUser.
            assertEquals(10_051, authored(into))
            assertEquals(0, authored(gone))
            assertEquals("deletedUser", XdRealEvent.wrap(EventMethods.getPersistentEventsDirect(issue.entity, null).first { it.getProperty("memberName") == "summary" }).author.login)
        }
    }
}
