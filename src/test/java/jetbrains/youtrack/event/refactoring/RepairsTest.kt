/*
 * Tests the start-time history repairs. Each case builds a damaged event history on a fresh issue
 * and then calls EventRecoveryInit.start with the repair's option set. The event helper creates
 * events directly through the persistent or imported factory, linking events on other targets back
 * to the issue. history renders the issue's events in id order as short strings such as
 * "I:MODIFY_PROPERTY:summary:Issue", so a whole history compares with one list. Options are system
 * properties that are cleared after each start, so a repair runs only in the start call that names
 * it.
 */
package jetbrains.youtrack.event.refactoring

import jetbrains.charisma.event.InMemoryEventType
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.LinkEqual
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.api.events.EventTypeImpl
import jetbrains.youtrack.event.TestProgram
import jetbrains.youtrack.event.persistent.*
import jetbrains.youtrack.persistent.*
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * The repairs run at start through EventRecoveryInit, an app lifecycle listener, when their option
 * is set. The program starts once per test run, so each case sets the option and calls the
 * listener's start the way the start does (in a transaction), which stands for the next start.
 * The repairs work on the whole store; the assertions look at the test's own issue.
 */
class RepairsTest {

    /**
     * Several repairs can be enabled in one start; with no options it is a plain start, used to
     * show that nothing changes.
     */
    private fun start(vararg options: Pair<String, String>) {
        options.forEach { (key, value) -> System.setProperty(key, value) }
        try {
            val init = TestProgram.app.context.getBean(EventRecoveryInit::class.java)
            TestProgram.store.transactional { init.start() }
        } finally {
            options.forEach { System.clearProperty(it.first) }
        }
    }

    /**
     * For example, repair("removeImportedAddEvents") gives the property
     * jetbrains.youtrack.event.refactoring.removeImportedAddEvents with the value "true".
     */
    private fun repair(key: String) = "jetbrains.youtrack.event.refactoring.$key" to "true"

    private fun newIssue(): XdIssue = TestProgram.change("root") {
        val root = XdUser.findOrCreate("root")
        XdIssue.new(XdProject.new("Repair", TestProgram.unique("REP"), root), root, "Repair")
    }

    private fun event(issue: XdIssue, target: Entity, type: InMemoryEventType, member: String? = null, imported: Boolean = false,
                      at: Long = System.currentTimeMillis()): Entity {
        // Events from the imported factory have the type ImportedPersistentEvent, which history
        // marks with "I:".
        val factory = if (imported) ImportedPersistentEventFactory() else PersistentEventFactory()
        val author = XdUser.findOrCreate("root").entity
        return factory.create(target, author, type, at, member).also {
            // An event on another target, such as a comment, also gets the issue set, so the
            // issue-target query in events finds it.
            if (target != issue.entity) (it.asImpl()).setIssue(issue.entity, it)
        }
    }

    /**
     * Fetches the persistent class instance for the event type, so its methods can be called with
     * the entity passed in.
     */
    private fun Entity.asImpl() = jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(this, "AbstractPersistentEvent") as AbstractPersistentEventImpl

    /** The issue's events in id order: "I" for imported, the type, the member, the target's type. */
    private fun events(issue: XdIssue) = QueryOperations.query(null, "AbstractPersistentEvent", LinkEqual(AbstractPersistentEventImpl.getTargetAssociationName("Issue"), issue.entity))
            .sortedBy { it.id }

    /**
     * Each entry is [I:]type:member:target type, with the member empty and the target "none" when
     * absent; for example, "ADD::Issue" is the issue's own ADD.
     */
    private fun history(issue: XdIssue): List<String> = TestProgram.change(null) {
        events(issue).map { e ->
                    val type = e.getLink("type")!!.getProperty("__ENUM_CONST_NAME__")
                    (if (e.type == "ImportedPersistentEvent") "I:" else "") + type + ":" + (e.getProperty("memberName") ?: "") + ":" +
                            (e.asImpl().getNullableTarget(e)?.type ?: "none")
                }
    }

    @Test
    fun `a repair runs at start only when its option is set`() {
        val issue = newIssue()
        // A second ADD on the issue, next to the one made when it was created, forms the
        // duplicate.
        TestProgram.change("root") { event(issue, issue.entity, InMemoryEventType.ADD) }
        val duplicated = history(issue)
        assertEquals(listOf("ADD::Issue", "ADD::Issue"), duplicated)

        start()
        assertEquals(duplicated, history(issue), "no option, no change")

        start(repair("removeAddEventDuplicates"))
        assertEquals(listOf("ADD::Issue"), history(issue))
    }

    private fun exists(e: Entity) = TestProgram.change(null) { QueryOperations.queryGetAll("AbstractPersistentEvent").any { it.id == e.id } }

    @Test
    fun `clean-up repairs remove empty-target and imported ADD events, deleteEventsTo removes up to an id`() {
        val issue = newIssue()
        val (emptyTarget, importedAdd) = TestProgram.change("root") {
            // This creates an ADD for a new comment, whose target links are cleared below, plus an
            // imported ADD on the issue and an imported summary change that must survive.
            event(issue, XdIssueComment.new(issue, issue.reporter, "Gone").entity, InMemoryEventType.ADD) to
                    event(issue, issue.entity, InMemoryEventType.ADD, imported = true).also {
                        event(issue, issue.entity, InMemoryEventType.MODIFY_PROPERTY, "summary", imported = true)
                    }
        }
        // Every link whose name starts with target is nulled, leaving an event with no target.
        TestProgram.change(null) { emptyTarget.getLinkNames().filter { it.startsWith("target") }.forEach { emptyTarget.setLink(it, null) } }
        start(repair("removeEmptyTargetEvents"), repair("removeImportedAddEvents"))
        assertEquals(listOf(false, false), listOf(exists(emptyTarget), exists(importedAdd)))
        assertEquals(listOf("ADD::Issue", "ADD::IssueComment", "I:MODIFY_PROPERTY:summary:Issue"), history(issue))
        // With an imported event left, the issue's sequence type is expected to be LAYERED.
        TestProgram.change(null) { assertEquals(EventSequenceTypeImpl.LAYERED.get(), EventMethods.getEventSequenceType(issue.entity)) }

        TestProgram.change("root") { issue.summary = "Later" }
        // This is the local id of the newest event, the Later summary change.
        val lastId = TestProgram.change(null) { EventMethods.getPersistentEventsDirect(issue.entity, null).last().id.localId }
        start("jetbrains.youtrack.deleteEventsTo" to "not a number")
        // The 4 events are ADD::Issue, ADD::IssueComment, the imported change and the Later
        // change.
        assertEquals(4, history(issue).size, "a malformed id deletes nothing")
        start("jetbrains.youtrack.deleteEventsTo" to "${lastId - 1}")
        // Of the persistent events only the Later change, at lastId, is left; the imported summary
        // change is kept as well.
        assertEquals(listOf("MODIFY_PROPERTY:summary:Issue", "I:MODIFY_PROPERTY:summary:Issue"), history(issue))
    }

    @Test
    fun `soft consistency removes repeated events and events whose target is lost`() {
        val issue = newIssue()
        val (repeated, lost) = TestProgram.change("root") {
            // set makes the same Repair → New summary change each time, so the second call makes
            // the repeated event.
            val set = { event(issue, issue.entity, InMemoryEventType.MODIFY_PROPERTY, "summary").also { it.asImpl().setPropertyChange("Repair", "New", it) } }
            set()
            val comment = XdIssueComment.new(issue, issue.reporter, "To be lost")
            set() to event(issue, comment.entity, InMemoryEventType.ADD).also { comment.entity.delete() }
        }
        start(repair("softRestoreHistoryConsistency"))
        assertEquals(listOf(false, false), listOf(exists(repeated), exists(lost)))
    }

    /**
     * Sleeping 3 ms gives each change a later timestamp than the one before, and the order repairs
     * rely on that.
     */
    private fun later(block: () -> Unit) { Thread.sleep(3); TestProgram.change("root", block) }

    @Test
    fun `recreating missing ADD events puts them in time order and keeps the rest of the history`() {
        // The issue's own ADD is lost: it comes back at the issue's creation, before the later events.
        val issue = newIssue()
        later { XdIssueComment.new(issue, issue.reporter, "Kept") }
        later { issue.summary = "Later" }
        // The first event by id is the issue's own ADD, deleted here to make it missing.
        TestProgram.change(null) { events(issue).first().delete() }
        // The same pair of options is used for both issues, so the second run also checks that the
        // first issue stays intact.
        val recreate = arrayOf(repair("removeImportedAddEvents"), repair("recreateMissingAddEventsAndRestoreOrder"))
        start(*recreate)
        val full = listOf("ADD::Issue", "ADD::IssueComment", "MODIFY_PROPERTY:summary:Issue")
        assertEquals(full, history(issue))

        // An issue and its comment lose their ADDs, no event is newer: both come back and no other event goes.
        val other = newIssue()
        later { XdIssueComment.new(other, other.reporter, "Lost") }
        // All of other's events, both ADDs, are deleted.
        TestProgram.change(null) { events(other).forEach { it.delete() } }
        start(*recreate)
        assertEquals(listOf("ADD::Issue", "ADD::IssueComment"), history(other))
        assertEquals(full, history(issue))
    }

    @Test
    fun `removing duplicates restores order, hard consistency removes events that rollback finds corrupted`() {
        val issue = newIssue()
        later { issue.summary = "Later" }
        later { XdIssueComment.new(issue, issue.reporter, "Early") }
        TestProgram.change("root") {
            val add = events(issue).first()
            // The comment's ADD gets the issue ADD's time plus 1 ms, so by time it falls before
            // the summary change. A second issue ADD with the first ADD's exact time is then
            // added.
            events(issue).last().setProperty("timestamp", add.getProperty("timestamp") as Long + 1)
            event(issue, issue.entity, InMemoryEventType.ADD, at = add.getProperty("timestamp") as Long)
        }
        assertEquals(listOf("ADD::Issue", "MODIFY_PROPERTY:summary:Issue", "ADD::IssueComment", "ADD::Issue"), history(issue))
        start(repair("removeAddEventDuplicatesAndRestoreOrder"))
        val repaired = listOf("ADD::Issue", "ADD::IssueComment", "MODIFY_PROPERTY:summary:Issue")
        assertEquals(repaired, history(issue))

        // A change of the member ghost, which the issue never had, is added.
        TestProgram.change("root") { event(issue, issue.entity, InMemoryEventType.MODIFY_PROPERTY, "ghost") }
        start(repair("hardRestoreHistoryConsistency"))
        assertEquals(repaired, history(issue), "a change of a property that never had a value is corrupted")
    }
}
