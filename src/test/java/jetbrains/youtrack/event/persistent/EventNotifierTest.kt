/*
 * Checks the listener cycle on the program's EventNotifier. A listener registered around one
 * transaction that changes summary and description must hear both events. After it is
 * unregistered, a later summary change must not reach it. The recorded member names are sorted
 * before comparison, so the order of the two events within the transaction is not part of the
 * check.
 */
package jetbrains.youtrack.event.persistent

import jetbrains.charisma.event.EventListener
import jetbrains.charisma.event.EventNotifier
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.event.TestProgram
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** J5: a listener registered through the program's EventNotifier hears each new event, until unregistered. */
class EventNotifierTest {

    @Test
    fun `a registered listener hears each new event and nothing after unregistering`() {
        val notifier = TestProgram.app.let { ServiceLocator.getBean("eventNotifier") as EventNotifier }
        val heard = mutableListOf<String?>()
        val listener = EventListener { event -> heard.add(event.memberName) }
        val issue = TestProgram.change("root") {
            val root = XdUser.findOrCreate("root")
            XdIssue.new(XdProject.new("Notify", TestProgram.unique("NOT"), root), root, "First")
        }
        // Registered only after the issue exists, so the creation event is not heard.
        notifier.registerEventListenr(listener)
        try {
            TestProgram.change("root") { issue.summary = "Second"; issue.description = "Text" }
        } finally {
            // Unregistered in finally so that a failing change cannot leave the listener attached
            // to the shared notifier.
            notifier.unregisterEventListener(listener)
        }
        TestProgram.change("root") { issue.summary = "Third" }
        // The third summary change is absent only if unregistering worked; exactly two names are
        // expected.
        assertEquals(listOf("description", "summary"), heard.sortedBy { it })
    }
}
