/*
 * Makes an issue and, in separate transactions, changes its properties, custom field, links, tags,
 * group, project, comments and attachments. It then checks the persistent events each change
 * leaves: the type, the author, the timestamp and the issue of each event, as well as old values
 * decoded from deltas and the added and removed link ends. It also checks that the issue stores no
 * sequence type of its own, even though its history reports DEFAULT. A final change with no user
 * signed in must be attributed to the undefined user.
 */
package jetbrains.youtrack.event.persistent

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.youtrack.event.TestProgram
import jetbrains.youtrack.persistent.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/** J1: each kind of change leaves the persistent events the change handlers intend. */
class RecordHistoryTest {

    private fun events(issue: XdIssue) =
            EventMethods.getPersistentEventsDirect(issue.entity, null).map { XdRealEvent.wrap(it) }

    @Test
    fun `changes to an issue, its comments and attachments leave events`() {
        val field = TestProgram.unique("Estimate")
        // Set inside the first transaction and read by later checks.
        lateinit var other: XdIssue
        lateinit var project2: XdProject
        val issue = TestProgram.change("root") {
            val root = XdUser.findOrCreate("root")
            XdUser.findOrCreate("alice")
            val project = XdProject.new("Record", TestProgram.unique("REC"), root)
            project2 = XdProject.new("Record 2", TestProgram.unique("REC"), root)
            XdProjectCustomField.new(project, XdCustomFieldPrototype.findOrCreate(field, "string"), null)
            other = XdIssue.new(project, root, "Other")
            XdIssue.new(project, root, "First")
        }
        // Taken after creation, so every later event must have a timestamp at or after this value.
        val before = TestProgram.change(null) { System.currentTimeMillis() }
        TestProgram.change(null) {
            // Straight after creation there is exactly one event, the ADD by root, with no member
            // name.
            val add = events(issue).single()
            assertEquals(XdEventType.ADD, add.type)
            assertEquals("root", add.author.login)
            assertNull(add.memberName)
            assertNull(EventMethods.getEventSequenceType(issue.entity))
            // No sequence type is stored, yet the full history reports DEFAULT.
            assertEquals(InMemoryEventSequenceType.DEFAULT, EventMethods.getAllPersistentEventsDirect(issue.entity, null).second)
        }

        // All of these changes run in one transaction, so each member must have exactly one event,
        // as one() below requires.
        TestProgram.change("alice") {
            val alice = XdUser.findOrCreate("alice")
            issue.summary = "Second"
            issue.description = "line 1\r\nline 2"
            XdCustomFieldPrototype.findByName(field)!!.setValue(issue, "3d")
            XdIssueLinkPrototype.findOrCreate("Relates", "relates to", "relates to").link(issue, other)
            issue.tags.add(XdIssueTag.findOrCreate(alice, "urgent"))
            issue.votes = 1
            issue.permittedGroup = XdUserGroup.findOrCreate("developers")
            issue.resolved = 42L
        }
        // A second description change and the move to project2 happen in a later transaction, so
        // description ends up with two events.
        TestProgram.change("alice") { issue.description = "line 3"; issue.moveTo(project2) }

        TestProgram.change(null) {
            // drop(1) skips the ADD event, and the rest are grouped by member name.
            val byMember = events(issue).drop(1).groupBy { it.memberName }
            fun one(member: String) = byMember.getValue(member).single()
            byMember.values.flatten().forEach {
                assertEquals("alice", it.author.login)
                assertTrue(it.timestamp >= before)
                assertEquals(issue, it.issue)
            }
            // text old values decode from their delta; description keeps no carriage return
            assertEquals(XdEventType.MODIFY_PROPERTY, one("summary").type)
            assertEquals("First", one("summary").getOldPropertyValue("Second"))
            val descriptions = byMember.getValue("description")
            // Each description event is decoded with the value that followed it. The first had no
            // old value, and the second gives the first text with its \r removed.
            assertEquals(listOf(null, "line 1\nline 2"), descriptions.map { it.getOldPropertyValue<String>(if (it == descriptions[0]) "line 1\nline 2" else "line 3") })
            // Events for the custom field are keyed by the prototype's id, not by the field's
            // name.
            val fieldId = XdCustomFieldPrototype.findByName(field)!!.id
            assertNull(one(fieldId).getOldPropertyValue("3d"))
            assertNull(one("votes").getOldPropertyValue(1L))
            assertNull(one("resolved").getOldPropertyValue(42L))
            // links: added_/removed_ ends of the event
            val relates = XdIssueLinkPrototype.findOrCreate("Relates", "relates to", "relates to").getAssociationName(true)
            assertEquals(XdEventType.MODIFY_LINK, one(relates).type)
            assertEquals(listOf(other.entity), one(relates).addedLinks.toList())
            assertEquals(listOf("urgent"), one("tags").addedLinks.map { it.getProperty("name") })
            assertEquals(listOf("developers"), one("permittedGroup").addedLinks.map { it.getProperty("name") })
            // The move records the old project as removed and project2 as added.
            assertEquals(listOf("Record"), one("project").removedLinks.map { it.getProperty("name") })
            assertEquals(listOf(project2.entity), one("project").addedLinks.toList())
            // Changes to updated and projectTrace leave no event.
            assertFalse(byMember.containsKey("updated") || byMember.containsKey("projectTrace"))
            // the other end of the link has its own event
            assertEquals(listOf(issue.entity), events(other).single { it.memberName == relates }.addedLinks.toList())
        }

        // comments: added, edited (updated stamps), deleted
        val comment = TestProgram.change("alice") { XdIssueComment.new(issue, XdUser.findOrCreate("alice"), "A comment") }
        // The edit is made by root, so the comment's two events have different authors.
        TestProgram.change("root") { comment.text = "Edited" }
        TestProgram.change(null) {
            val commentEvents = EventMethods.getPersistentEventsDirect(comment.entity, null).map { XdRealEvent.wrap(it) }
            assertEquals(listOf(XdEventType.ADD, XdEventType.MODIFY_PROPERTY), commentEvents.map { it.type })
            assertEquals(listOf("alice", "root"), commentEvents.map { it.author.login })
            assertEquals("A comment", commentEvents[1].getOldPropertyValue("Edited"))
            // The comment's created and updated stamps equal the timestamps of its ADD and edit
            // events.
            assertEquals(commentEvents[0].timestamp, comment.created)
            assertEquals(commentEvents[1].timestamp, comment.updated)
            assertEquals("root", comment.updatedBy!!.login)
            assertTrue(commentEvents.all { it.issue == issue })
        }
        TestProgram.change("root") { comment.delete() }
        TestProgram.change(null) {
            // After the comment is deleted, no event of the issue links to it.
            assertTrue(events(issue).none { it.entity.getLink("target_IssueComment") != null })
        }

        // attachments: added, renamed, removed (once)
        val attachment = TestProgram.change("alice") { XdIssueAttachment.new(issue, XdUser.findOrCreate("alice"), "a.txt", 10) }
        TestProgram.change("alice") { attachment.name = "b.txt" }
        // Setting removed gives a REMOVE event. The rename after that leaves no event, so only
        // three are expected.
        TestProgram.change("alice") { attachment.removed = true }
        TestProgram.change("alice") { attachment.name = "c.txt" }
        TestProgram.change(null) {
            val attachmentEvents = EventMethods.getPersistentEventsDirect(attachment.entity, null).map { XdRealEvent.wrap(it) }
            assertEquals(listOf(XdEventType.ADD, XdEventType.MODIFY_PROPERTY, XdEventType.REMOVE), attachmentEvents.map { it.type })
            assertEquals("a.txt", attachmentEvents[1].getOldPropertyValue("b.txt"))
            assertEquals(attachmentEvents[0].timestamp, attachment.created)
            assertEquals(attachmentEvents[1].timestamp, attachment.updated)
        }

        // a harmless mistake: a change with nobody signed in is recorded with the undefined user
        TestProgram.change(null) { issue.summary = "Third" }
        TestProgram.change(null) {
            // The last event is the summary change made with nobody signed in.
            assertEquals("undefinedUser", events(issue).last().author.login)
            // Even after that change, no sequence type is stored on the issue.
            assertNull(EventMethods.getEventSequenceType(issue.entity))
        }
    }
}
