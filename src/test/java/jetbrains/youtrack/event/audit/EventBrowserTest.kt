/*
 * Drives the Event Browser admin page over HTTP through Page, posting actions the way the page's
 * script does. Each test first makes an issue whose summary goes from First to Second under root,
 * so at least a creation event and a summary event exist. The first test finds those events and
 * removes the summary event through its rendered link in repair mode, then checks the store
 * directly through EventMethods. The second test checks that a user without a role is refused, and
 * that a from time later than the till time is rejected at find.
 */
package jetbrains.youtrack.event.audit

import jetbrains.charisma.persistence.security.UserRoleImpl
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.event.TestProgram
import jetbrains.youtrack.event.persistent.EventMethods
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/** J18: the Event Browser lists the events of a time range; in repair mode an event can be removed. */
class EventBrowserTest {
    /**
     * Prefix of the page's component names; actions address a component as this prefix plus
     * ".action" or "/child".
     */
    private val root = "SmartAdmin/EventBrowser"

    /**
     * Works in separate transactions under root: the first grants every permission and creates the
     * project and issue, the second changes the summary so that a distinct summary event is
     * recorded, and the readable id is read after both commits.
     */
    private fun issueWithSummaryChange(): Pair<XdIssue, String> {
        val issue = TestProgram.change("root") {
            UserRoleImpl.grant(XdUser.findOrCreate("root").entity, null, *Permission.values())
            XdIssue.new(XdProject.new("Browse", TestProgram.unique("EB"), XdUser.findOrCreate("root")), XdUser.findOrCreate("root"), "First")
        }
        TestProgram.change("root") { issue.summary = "Second" }
        return issue to TestProgram.change(null) { issue.idReadable }
    }

    @Test
    fun `an admin finds the events of the last day and removes one in repair mode`() {
        val (issue, id) = issueWithSummaryChange()
        // The repair=true flag in the query is what makes the page offer event removal; the 200
        // code shows root was admitted.
        val page = Page("EventBrowser", "?repair=true", "root")
        assertEquals(200, page.opened.code)
        val found = page.act("$root.find")
        // The count in "Found N event(s)" must cover at least the creation and the summary change;
        // the answer is passed as the message, so a failure prints it.
        assertTrue(Regex("Found (\\d+) event\\(s\\)").find(found)!!.groupValues[1].toInt() >= 2, found)
        // Matches the summary event's line; group 1 is the event id, two numbers joined by a dash,
        // which both the link and the action use.
        val line = Regex("RE:(\\d+-\\d+):PROP:[^:]*:\\d+:$id:[^:]*:Issue:summary \\[root\\]:\\d+").find(found)
        assertNotNull(line, found)
        assertTrue(found.contains("RE:") && found.contains(":ADD_:") && found.contains(":$id:"))

        // the link of the line, as rendered (the answer is JSON: quotes come escaped)
        val link = Regex("<a cn=\\\\\"([^\\\\]+)\\\\\" p0=\\\\\"${line!!.groupValues[1]}\\\\\"").find(found)!!.groupValues[1]
        val removed = page.act(link, "click", "p0" to line.groupValues[1])
        assertTrue(removed.contains("Event ${line.value} deleted"), removed)
        // The line followed by "<" would be its entry in the rendered list, so its absence shows
        // the event is gone from the list while the deletion message still names it.
        assertFalse(removed.contains(line.value + "<"), removed)
        TestProgram.change(null) {
            // No remaining event of the issue has memberName summary, so the deletion reached the
            // store and not only the page.
            assertTrue(EventMethods.getPersistentEventsDirect(issue.entity, null).none { it.getProperty("memberName") == "summary" })
        }
    }

    @Test
    fun `a non-admin is sent away and a range from not before till is refused`() {
        val guest = TestProgram.unique("nobody")
        TestProgram.change(null) { XdUser.findOrCreate(guest) }
        // A unique login with no granted role gets 403 on the plain page request.
        assertEquals(403, TestProgram.http("GET", "page/EventBrowser", guest, "text/html").code)

        // Events exist in the store, so the empty result further on comes from the refused range
        // and not from an empty store.
        issueWithSummaryChange()
        // an admin not on server time: typed text is read in the zone the boxes show
        val kolkata = TestProgram.unique("kolkata")
        TestProgram.change(null) {
            XdUser.findOrCreate(kolkata).entity.setProperty("timeZone", "Asia/Kolkata")
            UserRoleImpl.grant(XdUser.findOrCreate(kolkata).entity, null, *Permission.values())
        }
        val page = Page("EventBrowser", "", kolkata)
        val from = "$root/ip.fromTime"
        // Unparseable text is answered with an error entry, while a valid time is echoed back as
        // the FROM value.
        assertTrue(page.act(from, "enter", from to "garbage").contains("\"error\""))
        assertTrue(page.act(from, "enter", from to "2999-01-01 00:00:00").contains("FROM: 2999-01-01 00:00:00"))
        val refused = page.act("$root.find")
        // The till time is the page's default and varies from run to run, so only its shape is
        // matched; the two spaces before ">=" are part of the message.
        assertTrue(Regex("\"error\",\"text\":\"FROM: 2999-01-01 00:00:00  >= TILL: [-0-9]+ [:0-9]+\"").containsMatchIn(refused), refused)
        assertTrue(refused.contains("Found 0 event(s)"))
        assertFalse(refused.contains("RE:"))
    }
}
