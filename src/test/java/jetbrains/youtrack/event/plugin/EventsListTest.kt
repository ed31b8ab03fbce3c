/*
 * Checks the HTML history page of one issue from end to end. Setup blocks make changes as
 * different users. Then a GET of page/EventsList is cut into one string per history group, and
 * each string is searched for the markup its changes should render. Changes from alice's two
 * blocks, made one after the other, must land together in groups[0], and the groups' authors run
 * alice, root, alice, root. The second test covers an issue without events, plus the 403 answers
 * for a user without rights and for an unknown id.
 */
package jetbrains.youtrack.event.plugin

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.persistence.security.UserRoleImpl
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.event.TestProgram
import jetbrains.youtrack.persistent.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/** J17: an issue's history list, as HTML: per group the date and author, each change by its renderer, the comments. */
class EventsListTest {

    @Test
    fun `the history list shows each group of changes with its renderers and comments`() {
        // unique(...) is used for names that must not clash with other tests sharing the one
        // running program and its store.
        val field = TestProgram.unique("Estimate")
        val group = TestProgram.unique("devs")
        // These are lateinit because they are assigned inside the first change block and read in
        // later blocks and assertions.
        lateinit var other: XdIssue
        lateinit var project2: XdProject
        lateinit var comment: XdIssueComment
        // change returns its block's value, so issue is the last XdIssue.new below; the earlier
        // XdIssue.new becomes other.
        val issue = TestProgram.change("root") {
            val root = XdUser.findOrCreate("root")
            val alice = XdUser.findOrCreate("alice")
            // Root gets every Permission value, so the later GET requests made as root are not
            // refused.
            UserRoleImpl.grant(root.entity, null, *Permission.values())
            // Both users join the group that later limits the tag's visibility and the issue's
            // permitted group.
            XdUserGroup.findOrCreate(group).run { addUser(root); addUser(alice) }
            val project = XdProject.new("History list", TestProgram.unique("EL"), root)
            project2 = XdProject.new("History list 2", TestProgram.unique("EL"), root)
            // nullValueText supplies the old value shown for the first Estimate change, so the
            // page must show "No estimate" → "3d".
            XdProjectCustomField.new(project, XdCustomFieldPrototype.findOrCreate(field, "string"), null).nullValueText = "No estimate"
            other = XdIssue.new(project, root, "Other issue")
            // The angle brackets in the summary must come out escaped as &lt;summary&gt; in the
            // diff.
            XdIssue.new(project, root, "First <summary>")
        }
        // Every change in this block, and the comment text set in the next block, is expected
        // inside groups[0].
        TestProgram.change("alice") {
            val alice = XdUser.findOrCreate("alice")
            issue.summary = "Second <summary>"
            issue.description = "line 1"
            XdCustomFieldPrototype.findByName(field)!!.setValue(issue, "3d")
            XdIssueLinkPrototype.findOrCreate("Relates", "relates to", "relates to").link(issue, other)
            issue.tags.add(XdIssueTag.findOrCreate(alice, TestProgram.unique("urgent")).also { it.visibleForGroup = XdUserGroup.findOrCreate(group) })
            issue.permittedGroup = XdUserGroup.findOrCreate(group)
            // For the Resolved date change, only its first span, "none", is asserted.
            issue.resolved = 0L
            // The comment starts with empty text and then null. Its real text arrives in the next
            // block, and groups[0] must show that later text.
            comment = XdIssueComment.new(issue, alice, "").also { it.text = null }
        }
        TestProgram.change("alice") { comment.text = "Said with the change" }
        // The move to project2 by root forms the second group, which must hold a Project change.
        TestProgram.change("root") { issue.moveTo(project2) }
        // The brackets in the attachment name test escaping. Alice adding it forms groups[2], and
        // root's rename in the next block forms groups[3].
        val attachment = TestProgram.change("alice") { XdIssueAttachment.new(issue, XdUser.findOrCreate("alice"), "a<b>.txt", 10) }
        TestProgram.change("root") { attachment.name = "a&b.txt" }
        // This read-only block just collects the readable ids needed for the URL and the expected
        // link href.
        val (id, otherId) = TestProgram.change(null) { issue.idReadable to other.idReadable }

        // The issue is passed as a query parameter here; the second test uses the path form
        // page/EventsList/{id}.
        val page = TestProgram.http("GET", "page/EventsList?issue=$id", "root", "text/html")
        assertEquals(200, page.code)
        // Splitting on the item div and dropping the first piece leaves one string per group, each
        // running up to the next group's start.
        val groups = page.body.split("<div class=\"history-item\">").drop(1)
        // The first title="…" inside each group is taken as that group's author.
        assertEquals(listOf("alice", "root", "alice", "root"), groups.map { Regex("title=\"(\\w+)\"").find(it)!!.groupValues[1] })
        // Each group's date must look like digits, a word, a four-digit year and HH:mm.
        assertTrue(groups.all { Regex("class=\"history-item-date\">\\d+ \\w+ \\d{4} \\d\\d:\\d\\d<").containsMatchIn(it) })
        // The summary is rendered as a word diff: "First" deleted, "Second" inserted and the
        // unchanged rest kept escaped. Each expected string doubles as its own failure message.
        listOf("<span class=\"diff-del\">First</span><span class=\"diff-ins\">Second</span><span class=\"diff-eq\"> &lt;summary&gt;</span>",
                "<span class=\"diff-ins\">line 1</span>",
                "<div class=\"change-title\">$field</div><div class=\"change-block\"><span class=\"\">No estimate</span><span class=\"value-delimiter\">&rarr;</span><span class=\"\">3d</span>",
                "Relates to</div><div class=\"change-block\"><a class=\"\" href=\"/page/Issue/$otherId\">Other issue</a>",
                "<div class=\"change-title\">Tags</div><div class=\"change-block\"><span class=\"issue-tag\">urgent",
                "<div class=\"change-title\">Visible to group</div><div class=\"change-block\"><span class=\"added-value\">$group</span>",
                "<div class=\"change-title\">Resolved date</div><div class=\"change-block\"><span class=\"\">none</span>",
                "1 comment", "Said with the change").forEach { assertTrue(groups[0].contains(it), it) }
        assertTrue(groups[1].contains("<div class=\"change-title\">Project</div>"))
        // attachment names are escaped once, and the rename shows old → new
        assertTrue(groups[2].contains("<div class=\"change-title\">Attachments</div>") && groups[2].contains(">a&amp;b.txt&nbsp;"), groups[2])
        // The old name appears with its brackets as entities, then the arrow, then the new name
        // with its ampersand escaped once.
        assertTrue(groups[3].contains("a&lt;b&gt;.txt<span class=\"value-delimiter\">&rarr;</span>a&amp;b.txt&nbsp;"), groups[3])
    }

    @Test
    fun `an issue without history says so, an issue one may not read is not shown`() {
        // This unique login is created but given no rights, so it serves the 403 case.
        val stranger = TestProgram.unique("stranger")
        val id = TestProgram.change("root") {
            XdUser.findOrCreate(stranger)
            XdIssue.new(XdProject.new("Quiet", TestProgram.unique("EL"), XdUser.findOrCreate("root")), XdUser.findOrCreate("root"), "Nothing happens").idReadable
        }
        // The issue has no changes, so the page must carry the no-history text and no history-item
        // div at all.
        val page = TestProgram.http("GET", "page/EventsList/$id", "root", "text/html")
        assertTrue(page.body.contains("class=\"issue-history\">\nIssue has no history</div>"), page.body)
        assertFalse(page.body.contains("history-item"))
        assertEquals(403, TestProgram.http("GET", "page/EventsList?issue=$id", stranger, "text/html").code)
        // An id that matches no issue also answers 403 to root, not 404.
        assertEquals(403, TestProgram.http("GET", "page/EventsList?issue=NOPE-1", "root", "text/html").code)
    }
}
