/*
 * Changes issues through TestProgram as signed-in users, in separate transactions. It then reads
 * the issue's direct events back through the eventMergeSource bean and turns each one into its
 * category's adapter. The checks compare each adapter's category, presentation and rule type with
 * expected text. They cover built-in fields, custom fields including a removed one, and the
 * reader's time zone. Each test makes its own project with a unique short name.
 */
package jetbrains.youtrack.event.adapter

import jetbrains.charisma.customfields.persistence.*
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.events.AbstractEventCategory
import jetbrains.youtrack.api.events.EventNotificationAdapter
import jetbrains.youtrack.api.events.EventSelector
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.event.TestProgram
import jetbrains.youtrack.event.source.EventMergeSource
import jetbrains.youtrack.persistent.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/** J20: the line each category's adapter gives for a change, read as the notification part of the tracker reads it. */
class NotificationLinesTest {

    /** What read takes from the adapters of the issue's events, oldest first, made for the reading user (null: no adapter). */
    private fun <T> adapters(issue: XdIssue, reader: String, read: (List<EventNotificationAdapter?>) -> T): T =
            TestProgram.change(reader) {
                // A category that is not an AbstractEventCategory maps to null rather than being
                // dropped, so list positions still match events and callers can count the skipped
                // ones.
                read((ServiceLocator.getBean("eventMergeSource") as EventMergeSource).getDirectEvents(EventSelector(issue.entity))
                        .map { (it.category as? AbstractEventCategory)?.createAdapter(it) })
            }

    /**
     * The !! fails the test at once when the project has no field of that name; set uses the
     * result to parse a value string into its bundle element.
     */
    private fun projectField(issue: XdIssue, name: String): Entity =
            CustomFieldPrototypeImpl.findProjectCustomField(issue.project.entity, name)!!

    /**
     * Each call takes a fresh short name from TestProgram.unique, so projects from different tests
     * in one program run do not clash.
     */
    private fun newProject(root: XdUser) = XdProject.new("Notify", TestProgram.unique("NTF"), root)

    @Test
    fun `each kind of change gives its notification line`() {
        // other and moved are assigned inside the first transaction and used in later ones, hence
        // lateinit.
        lateinit var other: XdIssue
        lateinit var moved: XdProject
        // The first change creates two projects and two issues as root; the block's last
        // expression, the "First" issue, becomes issue.
        val issue = TestProgram.change("root") {
            val root = XdUser.findOrCreate("root")
            val project = newProject(root)
            moved = XdProject.new("Moved", TestProgram.unique("NTF"), root)
            other = XdIssue.new(project, root, "Other")
            XdIssue.new(project, root, "First")
        }
        // All of alice's field changes share one transaction, yet each is expected as its own line
        // below.
        TestProgram.change("alice") {
            val alice = XdUser.findOrCreate("alice")
            issue.summary = "Second"
            issue.description = "Text"
            XdIssueLinkPrototype.findOrCreate("Relates", "relates to", "relates to").link(issue, other)
            issue.tags.add(XdIssueTag.findOrCreate(alice, "urgent"))
            issue.voters.add(alice)
            // 1_000_000_000_000 ms is the instant the expected RESOLVED line shows as 9 Sep 2001
            // 01:46 for root; the Berlin test shows the same instant as 03:46.
            issue.resolved = 1_000_000_000_000L
            XdIssueAttachment.new(issue, alice, "log.txt", 10)
        }
        // The comment is created here and edited in the next transaction; the expected COMMENT
        // line shows the edited text, not "Hello".
        val comment = TestProgram.change("alice") { XdIssueComment.new(issue, XdUser.findOrCreate("alice"), "Hello") }
        // The move gives the PROJECT line with the project names, Notify→Moved, not their short
        // names.
        TestProgram.change("alice") { comment.text = "Hello, world"; issue.moveTo(moved) }

        val lines = adapters(issue, "root") { a -> a.filterNotNull().map { it.getCategory() + " " + it.presentation + " " + it.triggeredRuleType } }
        // The LINKS line must show this id; reading it needs a transaction, here with nobody
        // signed in.
        val otherId = TestProgram.change(null) { other.idReadable }
        // Only the creation line holds the current time, so it is matched by pattern; the rest are
        // compared as a set, which ignores their order.
        assertTrue(lines[0].matches(Regex("CREATED Issue was created at \\d+ \\w+ \\d{4} \\d\\d:\\d\\d NOTIFY_ON_NEW_ISSUE")), lines[0])
        assertEquals(setOf(
                "SUMMARY Summary: First→Second NOTIFY_ON_ISSUE_UPDATE",
                "DESCRIPTION Description: null→Text NOTIFY_ON_ISSUE_UPDATE",
                "LINKS Relates to: +$otherId NOTIFY_ON_ISSUE_UPDATE",
                "TAGS Tags: +urgent NOTIFY_ON_ISSUE_UPDATE",
                "VOTERS Voters: +alice NOTIFY_ON_VOTE",
                "RESOLVED Issue was resolved at 9 Sep 2001 01:46 NOTIFY_ON_ISSUE_RESOLVE",
                "ATTACHMENTS Attachment: +log.txt NOTIFY_ON_ISSUE_UPDATE",
                "COMMENT Comment: Hello, world NOTIFY_ON_COMMENT_POST",
                "PROJECT Project: Notify→Moved NOTIFY_ON_ISSUE_UPDATE"), lines.drop(1).toSet())
        // One creation line plus nine expected lines gives 10; a duplicated line would pass the
        // set check but fail here.
        assertEquals(10, lines.size)
    }

    @Test
    fun `custom field lines, simple and multi-value, and removed fields`() {
        // Prototypes are found by name below, so unique names keep them apart from other tests'
        // fields.
        val str = TestProgram.unique("Estimate")
        val one = TestProgram.unique("Priority")
        val multi = TestProgram.unique("Versions")
        val gone = TestProgram.unique("Gone")
        val issue = TestProgram.change("root") {
            val project = newProject(XdUser.findOrCreate("root"))
            // The string fields take no bundle (null); the two enum fields get bundles holding the
            // values set below.
            XdProjectCustomField.new(project, XdCustomFieldPrototype.findOrCreate(str, "string"), null)
            XdProjectCustomField.new(project, XdCustomFieldPrototype.findOrCreate(gone, "string"), null)
            // "Unset" is what the first Priority line shows as the old value.
            XdProjectCustomField.new(project, XdCustomFieldPrototype.findOrCreate(one, "enum[1]"), XdBundle.new(one, "Normal", "Major"))
                    .nullValueText = "Unset"
            XdProjectCustomField.new(project, XdCustomFieldPrototype.findOrCreate(multi, "enum[*]"), XdBundle.new(multi, "1.0", "2.0", "3.0"))
            XdIssue.new(project, XdUser.findOrCreate("root"), "Fields")
        }
        // Called only inside change blocks, which supply the transaction for the link changes.
        fun set(name: String, vararg values: String) {
            val prototype = XdCustomFieldPrototype.findByName(name)!!
            // Deleting first makes the new values replace the old ones: Major replaces Normal, and
            // 2.0, 3.0 replace 1.0, 2.0, which gives the "-1.0 +3.0" line.
            issue.entity.deleteLinks(prototype.id)
            values.forEach { issue.entity.addLink(prototype.id, prototype.type.fromString(it, projectField(issue, name)) as Entity) }
        }
        TestProgram.change("root") {
            // The first string value is shown with the old value "Lost change", not null, as the
            // first expected str line shows.
            XdCustomFieldPrototype.findByName(str)!!.setValue(issue, "3d")
            XdCustomFieldPrototype.findByName(gone)!!.setValue(issue, "soon gone")
            set(one, "Normal")
            set(multi, "1.0", "2.0")
        }
        TestProgram.change("root") {
            XdCustomFieldPrototype.findByName(str)!!.setValue(issue, "5d")
            set(one, "Major")
            set(multi, "2.0", "3.0")
        }
        // the field is removed: its events stay, under a removed prototype
        TestProgram.change("root") {
            // The three properties are copied by name onto a new entity of the removed type; a
            // missing property fails the test through !!.
            val prototype = XdCustomFieldPrototype.findByName(gone)!!
            val removed = DnqUtils.getCurrentTransientSession()!!.newEntity("RemovedCustomFieldPrototype")
            listOf("name", "typeName", "prototypeId").forEach { removed.setProperty(it, prototype.entity.getProperty(it)!!) }
            prototype.entity.delete()
        }

        // drop(1) skips the creation event, leaving seven field events: two each for str, one and
        // multi, and one for gone.
        adapters(issue, "root") { all ->
            val adapters = all.drop(1)
            // Presentations read "name: change", so splitting at the first colon groups the
            // changes per field in event order.
            val byField = adapters.filterNotNull().groupBy({ it.presentation.substringBefore(":") }, { it.presentation.substringAfter(": ") })
            assertEquals(listOf("Lost change→3d", "3d→5d"), byField[str])
            assertEquals(listOf("Unset→Normal", "Normal→Major"), byField[one])
            assertEquals(listOf("+1.0 +2.0", "-1.0 +3.0"), byField[multi])
            // Six lines, two per field; the gone field contributes none.
            assertEquals(6, byField.values.flatten().size)
            assertEquals(1, adapters.count { it == null }) // the removed field's event is skipped
            // The last multi-value adapter is the second change, from 1.0, 2.0 to 2.0, 3.0, so 1.0
            // is removed and 3.0 added.
            val multiAdapter = adapters.filterIsInstance<MultiValueCustomFieldEventAdapter>().last()
            assertEquals(listOf("1.0") to listOf("3.0"), multiAdapter.removedValues.toList() to multiAdapter.addedValues.toList())
            assertTrue(adapters.filterNotNull().all { it.getCategory() == "CUSTOM_FIELD" && it.triggeredRuleType == RuleType.NOTIFY_ON_ISSUE_UPDATE })
        }
    }

    @Test
    fun `lines follow the reader's time zone and comment text from none`() {
        val issue = TestProgram.change("root") {
            // Set as a raw property on the user entity; the adapters made for berlin then format
            // the resolve time in that zone.
            XdUser.findOrCreate("berlin").entity.setProperty("timeZone", "Europe/Berlin")
            XdIssue.new(newProject(XdUser.findOrCreate("root")), XdUser.findOrCreate("root"), "Zones")
        }
        val comment = TestProgram.change("root") { XdIssueComment.new(issue, XdUser.findOrCreate("root"), "Draft") }
        // Clearing the text sets up a change from no text to "Final" in the next transaction.
        TestProgram.change("root") { issue.resolved = 1_000_000_000_000L; comment.text = null }
        TestProgram.change("root") { comment.text = "Final" }

        // The same instant as in the first test shows two hours later here, under Berlin summer
        // time.
        adapters(issue, "berlin") { all ->
            assertEquals("Issue was resolved at 9 Sep 2001 03:46", all.single { it is IssueResolvedEventAdapter }!!.presentation)
            val texts = all.filterIsInstance<CommentTextEventAdapter>().map { a -> a.presentation to a.removedPresentation.map { "'${it.name}'" } }
            // from no text: nothing removed (not an empty text), and no "null" shown
            assertEquals(listOf("Comment: " to listOf("'Draft'"), "Comment: Final" to emptyList<String>()), texts)
        }
    }
}
