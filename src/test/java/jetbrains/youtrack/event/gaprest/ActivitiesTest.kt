/*
 * Calls the issue activities REST endpoints over HTTP and checks the JSON they return. setup
 * builds one issue with a fixed history in separate transactions: creation and three edits by
 * root, then a public comment by alice and a staff-only comment by root. It also takes a timestamp
 * that falls between the edits and the comments. The activities endpoint groups one author's
 * consecutive events together. activitiesDistinct lists events one by one, filtered by categories
 * and an optional from/till window, and leaves out what the caller may not read.
 */
package jetbrains.youtrack.event.gaprest

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.persistence.security.UserRoleImpl
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.event.TestProgram
import jetbrains.youtrack.persistent.*
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** J15: an issue's activities over HTTP, merged and distinct. */
class ActivitiesTest {

    /**
     * id is the readable id and issueId the entity id string; users maps login to entity id;
     * comments holds the public comment id, then the secret one; mid lies between the edits and
     * the comments.
     */
    private class Setup(val id: String, val issueId: String, val users: Map<String, String>, val comments: List<String>, val mid: Long)

    /** root creates an issue and changes it; alice (no group) comments; root comments for staff only. */
    private fun setup(): Setup {
        val text = TestProgram.unique("Notes")
        val (issue, project) = TestProgram.change("root") {
            val root = XdUser.findOrCreate("root")
            val alice = XdUser.findOrCreate("alice")
            UserRoleImpl.grant(root.entity, null, *Permission.values())
            val project = XdProject.new("Activities", TestProgram.unique("ACT"), root)
            UserRoleImpl.grant(alice.entity, project.entity, Permission.READ_ISSUE, Permission.READ_COMMENT)
            XdProjectCustomField.new(project, XdCustomFieldPrototype.findOrCreate(text, "text"), null)
            XdIssue.new(project, root, "First") to project
        }
        TestProgram.change("root") {
            issue.summary = "Second"
            issue.description = "The description"
            XdCustomFieldPrototype.findByName(text)!!.setValue(issue, "Field text")
        }
        /**
         * The 5 ms pauses on both sides keep mid apart from the edit and comment timestamps even
         * at millisecond resolution.
         */
        Thread.sleep(5)
        val mid = System.currentTimeMillis()
        Thread.sleep(5)
        val public = TestProgram.change("alice") { XdIssueComment.new(issue, XdUser.findOrCreate("alice"), "Public") }
        val secret = TestProgram.change("root") {
            val staff = XdUserGroup.findOrCreate(TestProgram.unique("staff"))
            staff.addUser(XdUser.findOrCreate("root"))
            // permittedGroup limits the comment to staff, whose member added above is root.
            XdIssueComment.new(issue, XdUser.findOrCreate("root"), "Secret").apply { permittedGroup.add(staff) }
        }
        return TestProgram.change(null) {
            Setup(issue.idReadable, issue.entity.toIdString(),
                    listOf("root", "alice").associateWith { XdUser.findOrCreate(it).entity.toIdString() },
                    listOf(public, secret).map { it.entity.toIdString() }, mid)
        }
    }

    /**
     * The body is parsed only on 200; any other code gives null, so callers can check the code
     * alone.
     */
    private fun get(path: String, login: String = "root"): Pair<Int, JsonNode?> {
        val answer = TestProgram.http("GET", path, login)
        return answer.code to (if (answer.code == 200) ObjectMapper().readTree(answer.body) else null)
    }

    /**
     * The category id of each item, in answer order.
     */
    private fun JsonNode.categories() = map { it["category"]["id"].asText() }

    @Test
    fun `activities of an issue, merged by author and one by one`() {
        val s = setup()
        val groups = get("api/issues/${s.id}/activities").second!!
        // one author's run of changes is one group: root's creation and edits, alice's comment, root's comment
        assertEquals(listOf("root", "alice", "root"), groups.map { g -> s.users.entries.single { it.value == g["author"]["id"].asText() }.key })
        val changes = groups[0]["events"]
        assertEquals(setOf("IssueCreatedCategory", "SummaryCategory", "DescriptionCategory", "CustomFieldCategory"), changes.categories().toSet())
        val summary = changes.single { it["targetMember"].asText() == "summary" }
        assertEquals("First", summary["removed"].asText())
        assertEquals("Second", summary["added"].asText())
        assertEquals(s.issueId, summary["target"]["id"].asText())
        assertEquals(s.users["root"], summary["author"]["id"].asText())
        // The group's timestamp equals the summary event's, and all of root's edits were made in
        // one change block.
        assertEquals(groups[0]["timestamp"].asLong(), summary["timestamp"].asLong())
        val comment = groups[1]["events"].single()
        assertEquals("CommentsCategory", comment["category"]["id"].asText())
        assertEquals(listOf(s.comments[0]), comment["added"].map { it["id"].asText() })

        val all = get("api/issues/${s.id}/activitiesDistinct?categories=*").second!!
        // Creation comes first and the two comments last; the three edits in between have no fixed
        // order, so the next line checks them as a set.
        assertEquals(listOf("IssueCreatedCategory", "CommentsCategory", "CommentsCategory"), all.categories().let { listOf(it[0]) + it.drop(4) })
        assertEquals(setOf("SummaryCategory", "DescriptionCategory", "CustomFieldCategory"), all.categories().subList(1, 4).toSet())
        // alice may not see the comment for staff
        val forAlice = get("api/issues/${s.id}/activitiesDistinct?categories=*", "alice").second!!
        // alice gets the public comment but not the staff-only one.
        assertEquals(listOf(s.comments[0]), forAlice.filter { it["category"]["id"].asText() == "CommentsCategory" }.map { it["target"]["id"].asText() })
    }

    @Test
    fun `activitiesDistinct selects by categories and a time window`() {
        val s = setup()
        val base = "api/issues/${s.id}/activitiesDistinct"
        // A request with no categories gets 400, and so does a window where from equals till.
        assertEquals(400, get(base).first)
        assertEquals(400, get("$base?categories=*&from=${s.mid}&till=${s.mid}").first)
        assertEquals(listOf("SummaryCategory", "CommentsCategory", "CommentsCategory"),
                get("$base?categories=SummaryCategory,CommentsCategory").second!!.categories())
        assertEquals(setOf("SummaryCategory", "IssueCreatedCategory"),
                get("$base?categories=SummaryCategory&categories=IssueCreatedCategory").second!!.categories().toSet())
        // From mid keeps only the comments; till mid keeps only the edit of the requested
        // categories.
        assertEquals(listOf("CommentsCategory", "CommentsCategory"), get("$base?categories=*&from=${s.mid}").second!!.categories())
        assertEquals(listOf("SummaryCategory"), get("$base?categories=SummaryCategory,CommentsCategory&till=${s.mid}").second!!.categories())
        // a text custom field's activity shows the field's text, the description's its own
        val marked = get("$base?categories=CustomFieldCategory,DescriptionCategory").second!!.associate { it["category"]["id"].asText() to it["markup"].asText() }
        assertEquals("Field text", marked["CustomFieldCategory"])
        assertEquals("The description", marked["DescriptionCategory"])
    }
}
