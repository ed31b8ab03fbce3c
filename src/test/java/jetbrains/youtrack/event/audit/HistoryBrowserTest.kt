/*
 * Exercises the History Browser admin page through Page. An issue is made under root and its
 * summary changed, then the page is opened either with the readable id in the path or with issueId
 * in the query, plus the mark, repair and fine flags. Actions mark events, clear marks, remove
 * marked events, remove duplicates and primary history, set the sequence type and renumber the
 * issue. After each action the store is read directly through EventMethods to confirm the effect.
 * Finally, a user holding only ADMIN_READ_APP sees no repair button and gets an error for each
 * repair action sent directly.
 */
package jetbrains.youtrack.event.audit

import jetbrains.charisma.persistence.security.UserRoleImpl
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.event.TestProgram
import jetbrains.youtrack.event.persistent.EventMethods
import jetbrains.youtrack.event.persistent.EventSequenceTypeImpl
import jetbrains.youtrack.api.events.EventTypeImpl
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/** J19: the History Browser shows an issue's facts and events, marks and repairs them. */
class HistoryBrowserTest {
    private val root = "SmartAdmin/HistoryBrowser"

    /**
     * Gives the issue a creation event and a summary-change event before any repair, so the counts
     * checked afterwards start from two events.
     */
    private fun issue(): Pair<XdIssue, String> {
        val issue = TestProgram.change("root") {
            UserRoleImpl.grant(XdUser.findOrCreate("root").entity, null, *Permission.values())
            XdIssue.new(XdProject.new("History", TestProgram.unique("HB"), XdUser.findOrCreate("root")), XdUser.findOrCreate("root"), "First")
        }
        TestProgram.change("root") { issue.summary = "Second" }
        return issue to TestProgram.change(null) { issue.idReadable }
    }

    /**
     * Finds the summary-change line and throws if the page lacks it; group 1 is the event id that
     * the actions take as p0.
     */
    private fun summaryEvent(html: String, id: String) =
            Regex("RE:(\\d+-\\d+):PROP:[^:]*:\\d+:$id:[^:]*:Issue:summary \\[root\\]:\\d+").find(html)!!

    @Test
    fun `an issue's facts and events, a marked event is cleared, marked again and removed`() {
        val (issue, id) = issue()
        // The mark, repair and fine flags enable the marking, repair and detail views whose
        // markers are checked on the next lines.
        val page = Page("HistoryBrowser", "/$id?mark=true&repair=true&fine=true", "root")
        val html = page.opened.body
        assertEquals(200, page.opened.code)
        // Each marker is passed as the message, so a failure names the missing one.
        listOf("<td>project trace</td>", "<td>deleted</td>", "RE_RE", ":ADD_:", "reset number in project").forEach { assertTrue(html.contains(it), it) }
        val summary = summaryEvent(html, id)
        val eventId = summary.groupValues[1]

        // switchMark toggles the mark; a marked line is rendered red with an asterisk after it.
        val marked = page.act("$root/DebugEventList.switchMark", "click", "p0" to eventId)
        assertTrue(marked.contains("red!important\\\">${summary.value}*"), marked)
        // clearCorrupted reports exactly one event, the one just marked, so the next switchMark
        // marks it again instead of clearing it.
        assertTrue(page.act("$root.clearCorrupted").contains("Cleared \\\"corrupted\\\" mark in 1 events"))
        page.act("$root/DebugEventList.switchMark", "click", "p0" to eventId)
        // removeCorrupted deletes the re-marked summary event, leaving only the creation event,
        // hence the count of 1.
        val removed = page.act("$root.removeCorrupted")
        assertTrue(removed.contains("Removed 1 events marked as"), removed)
        assertFalse(removed.contains(summary.value))
        TestProgram.change(null) { assertEquals(1, EventMethods.getPersistentEventsDirect(issue.entity, null).toList().size) }

        // deleted as the tracker deletes: its last event is a REMOVE, listed where the page falls back to the deleted issue
        TestProgram.change("root") { issue.deleted = true }
        // Read in its own transaction after the deletion commits, the last event of the issue has
        // type REMOVE.
        TestProgram.change(null) { assertEquals(EventTypeImpl.REMOVE.get(), EventMethods.getPersistentEventsDirect(issue.entity, null).last().getLink("type")) }
        // Opening by id still works for the deleted issue, and its list shows a REM_ line with
        // that id.
        assertTrue(Page("HistoryBrowser", "/$id", "root").opened.body.contains(Regex("RE:\\d+-\\d+:REM_:[^:]*:\\d+:$id:")))
    }

    @Test
    fun `without an id it opens the first issue, repair buttons reach their handlers`() {
        val (issue, id) = issue()
        val link = TestProgram.change("root") {
            val other = XdIssue.new(XdProject.new("Other", TestProgram.unique("HB"), XdUser.findOrCreate("root")), XdUser.findOrCreate("root"), "Other")
            // Linking the issue to another one records a link-change event;
            // getAssociationName(true) gives the memberName that event carries.
            XdIssueLinkPrototype.findOrCreate("Relates", "relates to", "relates to").apply { link(issue, other) }.getAssociationName(true)
        }
        // With neither an id nor issueId, the page still renders its browser component.
        assertTrue(TestProgram.http("GET", "page/HistoryBrowser", "root", "text/html").body.contains("$root.hBrowser"))

        val page = Page("HistoryBrowser", "?issueId=$id&repair=true", "root")
        val html = page.opened.body
        // The button is clicked by the cn attribute parsed from the HTML; one creation and two
        // changes leave nothing to remove as duplicates.
        assertTrue(page.act(Regex("cn=\"([^\"]*)\"[^>]*>Remove duplicates").find(html)!!.groupValues[1]).contains("The event sequence has no duplicates"))

        // "without links changes" sends withLinks=false: the summary change goes, the creation and the link change stay
        val button = Regex("cn=\"([^\"]*)\" p0=\"([^\"]*)\"[^>]*>Remove primary history without links").find(html)!!
        val summary = summaryEvent(html, id)
        // p0 comes from the button itself, so the action gets the same argument the script would
        // send.
        val removed = page.act(button.groupValues[1], "click", "p0" to button.groupValues[2])
        assertTrue(removed.contains("The following events have been deleted: ${summary.groupValues[1]}\""), removed)
        // Events remain in order: creation, which has no member name, and then the link change.
        TestProgram.change(null) { assertEquals(listOf(null, link), EventMethods.getPersistentEventsDirect(issue.entity, null).map { it.getProperty("memberName") }) }

        // the type chosen in the combobox becomes the issue's sequence type
        val layered = Regex("text: &quot;LAYER&quot;, id: &quot;([^&]*)&quot;").find(html)!!.groupValues[1]
        // The value sent is the id parsed from the page's LAYER option, and it is stored as
        // LAYERED.
        page.act("$root.sequenceTypeCombobox", "change", "$root.sequenceTypeCombobox" to layered)
        TestProgram.change(null) { assertEquals(EventSequenceTypeImpl.LAYERED.get(), EventMethods.getEventSequenceType(issue.entity)) }

        // renumbering is the last: the page's id no longer names the issue
        assertTrue(page.act("$root.resetNumberInProject").contains("New issue id:2"))

        // an admin who may only read the page is refused the repairs, even sent directly
        val reader = TestProgram.unique("reader")
        // Only ADMIN_READ_APP is granted, with no project given.
        TestProgram.change(null) { UserRoleImpl.grant(XdUser.findOrCreate(reader).entity, null, Permission.ADMIN_READ_APP) }
        // The readable id is read again because renumbering changed it.
        val readOnly = Page("HistoryBrowser", "?issueId=${TestProgram.change(null) { issue.idReadable }}&repair=true", reader)
        assertFalse(readOnly.opened.body.contains("reset number in project"))
        // The last event's id is sent as p0 to every action, so removeEvent gets an existing
        // target.
        val event = TestProgram.change(null) { EventMethods.getPersistentEventsDirect(issue.entity, null).last().id.toString() }
        listOf("$root.resetNumberInProject", "$root.removeCorrupted", "$root/DebugEventList.removeEvent").forEach {
            // Each refusal starts the JSON answer with an error entry.
            assertTrue(readOnly.act(it, "click", "p0" to event).startsWith("[{\"type\":\"error\""), it)
        }
        // Number 2 and three events are what root's actions left, so none of the refused repairs
        // took effect.
        TestProgram.change(null) { assertEquals(listOf<Any>(2L, 3), listOf(issue.numberInProject, EventMethods.getPersistentEventsDirect(issue.entity, null).toList().size)) }
    }
}
