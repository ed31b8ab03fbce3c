package jetbrains.youtrack.event.persistent

import jetbrains.youtrack.event.TestProgram
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RecordHistoryTest {

    @Test
    fun `a flushed change leaves persistent events`() {
        val issue = TestProgram.change("root") {
            val project = XdProject.new("Record", TestProgram.unique("REC"), XdUser.findOrCreate("root"))
            XdIssue.new(project, XdUser.findOrCreate("root"), "First")
        }
        TestProgram.change("alice") { XdUser.findOrCreate("alice"); issue.summary = "Second" }

        TestProgram.change(null) {
            val events = EventMethods.getPersistentEventsDirect(issue.entity, null).map { XdRealEvent.wrap(it) }
            assertEquals(listOf(XdEventType.ADD, XdEventType.MODIFY_PROPERTY), events.map { it.type })
            assertEquals("First", events[1].getOldPropertyValue("Second"))
            assertEquals("alice", events[1].author.login)
        }
    }
}
