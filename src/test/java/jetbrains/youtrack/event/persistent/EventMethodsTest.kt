/*
 * Checks that an issue's events come back in the order its InMemoryEventSequenceType defines, and
 * that the reversed query returns exactly the reverse. order labels each event "im " or "re "
 * followed by its member name, or "add" when there is none. import adds an imported add event or
 * an imported property event with a chosen timestamp, so the tests can set up each sequence type.
 */
package jetbrains.youtrack.event.persistent

import jetbrains.charisma.event.EventImporter
import jetbrains.youtrack.event.TestProgram
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** J7: an issue's events, forward and reversed, in the order its sequence type defines. */
class EventMethodsTest {

    private fun order(issue: XdIssue): Pair<InMemoryEventSequenceType, List<String>> = TestProgram.change(null) {
        val (events, type) = history(issue)
        val names = events.map { (if (it is XdImportedEvent) "im " else "re ") + (it.memberName ?: "add") }
        val reversed = EventMethods.getAbstractPersistentEventsReversed(issue.entity, null).map { XdAbstractEvent.wrap(it) }
        // A side check run on every call: the reversed query must equal the direct list reversed,
        // element by element.
        assertEquals(events.reversed(), reversed)
        type to names
    }

    private fun import(issue: XdIssue, timestamp: Long, member: String? = null) = TestProgram.change("root") {
        val root = XdUser.findOrCreate("root").entity
        // With no member, an add event is imported through the EventImporter bean; otherwise a
        // property event is created with the fixed values "old" and "new".
        if (member == null) (TestProgram.app.context.getBean("eventImporter") as EventImporter).importAddEvent(issue.entity, issue.entity, root, timestamp)
        else ImportedPersistentEventImpl.createPropEvent(issue.entity, root, timestamp, member, "old", "new")
    }

    @Test
    fun `events come in the order of the issue's sequence type`() {
        // real events only
        val real = TestProgram.change("root") {
            val root = XdUser.findOrCreate("root")
            XdIssue.new(XdProject.new("Order", TestProgram.unique("ORD"), root), root, "Real")
        }
        TestProgram.change("root") { real.summary = "Real 2" }
        // An issue with only real events reports DEFAULT and lists its add event before the
        // summary change.
        assertEquals(InMemoryEventSequenceType.DEFAULT to listOf("re add", "re summary"), order(real))

        // imported only, then real changes after them
        val (imported, outOfOrder) = importedIssues(TestProgram.unique("JO-"), TestProgram.unique("JO-"))
        import(imported, 1000)
        import(imported, 2000, "description")
        assertEquals(InMemoryEventSequenceType.ONLY_IMPORTED to listOf("im add", "im description"), order(imported))
        TestProgram.change("root") { imported.summary = "Changed" }
        // A real change after imported history gives SEQUENTIAL_IMPORTED_REAL, which places the
        // real events after all imported ones.
        assertEquals(InMemoryEventSequenceType.SEQUENTIAL_IMPORTED_REAL to listOf("im add", "im description", "re summary"), order(imported))
        // an imported event older than the real ones: mixed by time
        import(imported, 1500, "summary")
        // The imported summary at 1500 falls between the add at 1000 and the description at 2000,
        // so the type becomes LAYERED and the events are sorted by time, with the real summary
        // last.
        assertEquals(InMemoryEventSequenceType.LAYERED to listOf("im add", "im summary", "im description", "re summary"), order(imported))

        // imported events arriving out of order, and imported history older than real events
        import(outOfOrder, 2000, "summary")
        import(outOfOrder, 1000)
        // The summary at 2000 was imported before the add at 1000, yet the result lists the add
        // first.
        assertEquals(InMemoryEventSequenceType.LAYERED to listOf("im add", "im summary"), order(outOfOrder))
        import(real, 1000)
        // An imported add at 1000, older than the real issue's events, turns that issue LAYERED
        // and is listed before its real add.
        assertEquals(InMemoryEventSequenceType.LAYERED to listOf("im add", "re add", "re summary"), order(real))
    }
}
