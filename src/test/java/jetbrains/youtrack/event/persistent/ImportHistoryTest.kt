/*
 * Provides helpers that other test classes reuse, plus one import test. importing runs a block
 * while EventIssueListener ignores the current thread, so changes leave no real events.
 * importedIssues creates issues that way, each with a jiraId, and history returns an issue's
 * wrapped events together with its sequence type. The test imports an add, a property change, a
 * field change and two stub links. It then turns the stubs into links and checks the resulting
 * history.
 */
package jetbrains.youtrack.event.persistent

import jetbrains.charisma.event.EventImporter
import jetbrains.charisma.event.EventIssueListener
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.event.TestProgram
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Runs block as an importer does: its changes make no real events. */
internal fun <T> importing(block: () -> T): T {
    val listener = TestProgram.app.let { ServiceLocator.getBean("eventIssueListener") as EventIssueListener }
    // The thread is ignored only until the finally block removes it, so later changes on the same
    // thread record real events again.
    listener.addIgnoreThread()
    try {
        return block()
    } finally {
        listener.removeIgnoreThread()
    }
}

/**
 * Each issue takes the given id as both its summary and its jiraId; stub link events find their
 * target by this jiraId.
 */
internal fun importedIssues(vararg jiraIds: String): List<XdIssue> = importing {
    TestProgram.change("root") {
        val root = XdUser.findOrCreate("root")
        val project = XdProject.new("Import", TestProgram.unique("IMP"), root)
        jiraIds.map { XdIssue.new(project, root, it).apply { entity.setProperty("jiraId", it) } }
    }
}

/**
 * The query returns a pair of raw events and sequence type; the events are wrapped so their type
 * and values can be read.
 */
internal fun history(issue: XdIssue): Pair<List<XdAbstractEvent>, InMemoryEventSequenceType> =
        EventMethods.getAllPersistentEventsDirect(issue.entity, null).let { p -> p.first.map { XdAbstractEvent.wrap(it) } to p.second }

/** J4: the import API creates imported events and turns stub link events into links. */
class ImportHistoryTest {

    @Test
    fun `imported events, stub links instantiated as links`() {
        val a = TestProgram.unique("JA-"); val b = TestProgram.unique("JA-")
        val (issue, target) = importedIssues(a, b)
        TestProgram.change("root") {
            val root = XdUser.findOrCreate("root").entity
            (TestProgram.app.context.getBean("eventImporter") as EventImporter).importAddEvent(issue.entity, issue.entity, root, 1000)
            // Old value "Old", new value the issue's own summary a.
            ImportedPersistentEventImpl.createPropEvent(issue.entity, root, 2000, "summary", "Old", a)
            // From [x, y] to [y, z]: only x is removed and only z is added, since y stays.
            ImportedPersistentEventImpl.createFieldEvent(issue.entity, root, 3000, "tags", listOf("x", "y"), listOf("y", "z"))
            ImportedPersistentEventImpl.createStubLinkEvent(issue.entity, root, 4000, "Relates", true, b)
            // No issue has this jiraId, so this event cannot be turned into a link.
            ImportedPersistentEventImpl.createStubLinkEvent(issue.entity, root, 5000, "Relates", false, "NO-SUCH-1")
            // a mistake the code checks for: a link type that does not exist
            assertThrows<RuntimeException> { ImportedPersistentEventImpl.createStubLinkEvent(issue.entity, root, 6000, "No such type", true, b) }
        }
        // Runs under importing so the links it creates leave no real events; the history must stay
        // ONLY_IMPORTED.
        importing { ImportedPersistentEventImpl.instantiateLinkEvents() }

        TestProgram.change(null) {
            val (events, type) = history(issue)
            assertEquals(InMemoryEventSequenceType.ONLY_IMPORTED, type)
            assertTrue(events.all { it is XdImportedEvent && it.author.login == "root" })
            // The failed call at 6000 left no event, so only five timestamps remain.
            assertEquals(listOf(1000L, 2000, 3000, 4000, 5000), events.map { it.timestamp })
            assertEquals(listOf(XdEventType.ADD, XdEventType.MODIFY_PROPERTY, XdEventType.MODIFY_LINK, XdEventType.MODIFY_LINK, XdEventType.MODIFY_STUB),
                    events.map { it.type })
            // The old value is decoded by giving the current value, here a.
            assertEquals("Old", events[1].getOldPropertyValue(a))
            assertEquals(listOf("x"), events[2].removedLinks.map { it.getProperty("name") })
            assertEquals(listOf("z"), events[2].addedLinks.map { it.getProperty("name") })
            // The Relates type's link member is named $lrelates_to, and the stub resolved to the
            // issue whose jiraId is b.
            assertEquals("\$lrelates_to", events[3].memberName)
            assertEquals(listOf(target.entity), events[3].addedLinks.toList())
            // The issue itself now has the link, not just the event.
            assertEquals(listOf(target.entity), issue.entity.getLinks("\$lrelates_to").toList())
            // a stub whose issue is unknown stays a stub
            assertEquals("Relates/i/NO-SUCH-1", events[4].entity.getProperty("temporary"))
        }
    }
}
