/*
 * Tests that the start-up migrations rewrite old-shaped event data and record themselves as
 * applied in the application metadata. oldShapedData builds one case of each shape. unmark drops
 * names from the newline-separated appliedRefactorings property, so the runner treats those
 * migrations as not yet run. runStart calls RefactoringRunner, and oldShapes and applied read the
 * outcome back as lists of flags. The order is data, then unmark, then run: data made after a run
 * whose marks remain is left alone. The second test sets up date, assignee and imported-issue
 * cases and enables two options before running three unmarked migrations.
 */
package jetbrains.youtrack.event.refactoring

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.XdUserBundle
import jetbrains.charisma.event.EventImporter
import jetbrains.charisma.event.InMemoryEventType
import jetbrains.charisma.persistent.ApplicationMetaDataImpl
import jetbrains.charisma.refactoring.RefactoringRunner
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.event.TestProgram
import jetbrains.youtrack.event.persistent.EventMethods
import jetbrains.youtrack.event.persistent.EventSequenceTypeImpl
import jetbrains.youtrack.event.persistent.PersistentEventFactory
import jetbrains.youtrack.event.persistent.importedIssues
import jetbrains.youtrack.event.persistent.XdEventType
import jetbrains.youtrack.event.persistent.XdRealEvent
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.persistent.*
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/**
 * The program starts once per test run, on an empty store, so its start has already run the
 * migrations and marked them applied. Old-shaped data is made here the way an older version left it
 * (including the missing applied marks), then the runner is called by the same path the start
 * calls; a second call stands for the next start.
 */
class MigrationsTest {

    /**
     * These are the five migrations the first test unmarks. applied() returns one flag per name,
     * in this order.
     */
    private val migrations = listOf(RefactoringSplitModifyEventType().name, RefactoringRemoveEmptyTagPropertyEvents_JT_28701().name,
            RefactoringRemoveEventsForRemovedCustomFields().name, CleanupHistoryUpdatedByLinkRefactoring().name,
            RefactoringMakeCommentAttachmentsBidir().name)

    /**
     * A fresh runner is made on each call. Whether each migration runs depends on its applied
     * mark, as the second run in the first test shows.
     */
    private fun runStart() = RefactoringRunner().run(TestProgram.app.context)

    private fun applied(): List<Boolean> = TestProgram.change(null) {
        val meta = ApplicationMetaDataImpl.get()
        // isRefactoringApplied is called on a new ApplicationMetaDataImpl, with the stored
        // metadata passed in.
        val impl = ApplicationMetaDataImpl()
        migrations.map { impl.isRefactoringApplied(it, meta) }
    }

    /**
     * Holds the handles needed to inspect each old shape after the runner has run.
     */
    private class Old(val modify: Entity, val tags: Entity, val goneField: Entity, val issue: XdIssue, val attachment: XdIssueAttachment)

    /** Old-shaped data: a bare MODIFY event, an empty tags event, an event of a removed field, a stale link, a one-way attachment. */
    private fun oldShapedData(): Old = TestProgram.change("root") {
        val root = XdUser.findOrCreate("root")
        val issue = XdIssue.new(XdProject.new("Old", TestProgram.unique("OLD"), root), root, "Old")
        fun event(member: String, type: InMemoryEventType) =
                PersistentEventFactory().create(issue.entity, root.entity, type, System.currentTimeMillis(), member)
        /**
         * The event is created as MODIFY_PROPERTY and then its type is set to the bare MODIFY. The
         * first test expects it back as MODIFY_PROPERTY after the run.
         */
        val modify = event("summary", InMemoryEventType.MODIFY_PROPERTY).also { XdRealEvent.wrap(it).type = XdEventType.MODIFY }
        val tags = event("tags", InMemoryEventType.MODIFY_PROPERTY)
        /**
         * The member carries the custom field prefix with the name gone, which no field created in
         * this test has.
         */
        val goneField = event("__CUSTOM_FIELD__gone", InMemoryEventType.MODIFY_LINK)
        /**
         * A historyUpdatedBy link set by hand is one of the old shapes; it must be null after the
         * run.
         */
        issue.entity.setLink("historyUpdatedBy", root.entity)
        val comment = XdIssueComment.new(issue, root, "With a file")
        val attachment = XdIssueAttachment.new(issue, root, "a.txt", 1)
        /**
         * Adding the attachment only to the comment's list leaves attachment.comment null, which
         * is the one-way shape.
         */
        comment.attachments.add(attachment)
        Old(modify, tags, goneField, issue, attachment)
    }

    private fun unmark(names: List<String> = migrations) = TestProgram.change(null) {
        val meta = ApplicationMetaDataImpl.get()
        // A missing property reads as empty. For example, "A\nB\nC" with names [B] becomes "A\nC",
        // so the marks of other migrations stay.
        val left = (meta.getProperty("appliedRefactorings") as String?).orEmpty().split("\n").filter { it !in names }
        meta.setProperty("appliedRefactorings", left.joinToString("\n"))
    }

    /** What is still old-shaped: [MODIFY type, tags event, removed-field event, historyUpdatedBy, attachment without comment]. */
    private fun oldShapes(old: Old): List<Boolean> = TestProgram.change(null) {
        // Each flag stays true while its shape is still old, so five false values after a run mean
        // every one of the five was changed.
        listOf(XdRealEvent.wrap(old.modify).type == XdEventType.MODIFY, !old.tags.isRemoved(), !old.goneField.isRemoved(),
                old.issue.entity.getLink("historyUpdatedBy") != null, old.attachment.comment == null)
    }

    /**
     * An entity counts as removed when no PersistentEvent with its id is left; the whole type is
     * scanned to find out.
     */
    private fun Entity.isRemoved() = QueryOperations.queryGetAll("PersistentEvent").none { it.id == id }

    @Test
    fun `the migrations change old-shaped data once and are marked applied`() {
        val first = oldShapedData()
        unmark()
        assertEquals(List(5) { false }, applied())
        runStart()
        assertEquals(List(5) { false }, oldShapes(first))
        assertEquals(List(5) { true }, applied())
        TestProgram.change(null) {
            assertEquals(XdEventType.MODIFY_PROPERTY, XdRealEvent.wrap(first.modify).type)
            // After the run, the attachment points to its comment and is still in that comment's
            // list.
            assertTrue(first.attachment.comment!!.attachments.contains(first.attachment))
        }

        // These are made after the marks were written, so the runner skips all five and every
        // shape stays old.
        val second = oldShapedData()
        runStart()
        assertEquals(List(5) { true }, oldShapes(second), "the next start changes nothing")
    }

    @Test
    fun `the date field and assignee migrations`() {
        val date = TestProgram.unique("Due")
        // Builds UTC millis with seconds fixed at 0; for example, hour 19, minute 0 and ms 1 give
        // 19:00:00.001 UTC.
        val utc = { y: Int, mo: Int, d: Int, h: Int, mi: Int, ms: Int -> DateTime(y, mo, d, h, mi, 0, ms, DateTimeZone.UTC).millis }
        // a user in Tokyo sets the date at 2024-03-05 23:30 UTC, that is 2024-03-06 in Tokyo
        val (dated, early, late) = TestProgram.change("root") {
            val root = XdUser.findOrCreate("root")
            // With Asia/Tokyo as the user's zone, the 23:30 UTC value set below must end up at
            // 12:00 UTC of the next day, the day it is in Tokyo.
            XdUser.findOrCreate("tokyo").entity.setProperty("timeZone", "Asia/Tokyo")
            // Unlike the other projects in these tests, this short name is fixed rather than
            // unique.
            val project = XdProject.new("Idea", "IDEA", root)
            XdProjectCustomField.new(project, XdCustomFieldPrototype.findOrCreate(date, "date"), null)
            // ex1 and ex2 are the field's users. ex3, given to outsider below, is not among them.
            val bundle = XdUserBundle.new().apply { listOf("ex1", "ex2").forEach { individuals.add(XdUser.findOrCreate(it)) } }
            XdProjectCustomField.new(project, XdCustomFieldPrototype.findOrCreate("Assignee", "user[1]"), bundle)
            val assignee = XdCustomFieldPrototype.findByName("Assignee")!!
            Triple(XdIssue.new(project, root, "Dated"), XdIssue.new(project, root, "Early").also { assignee.setValue(it, XdUser.findOrCreate("ex1")) },
                    XdIssue.new(project, root, "Late").also { assignee.setValue(it, XdUser.findOrCreate("ex2")) })
        }
        val outsider = TestProgram.change("root") {
            XdIssue.new(dated.project, XdUser.findOrCreate("root"), "Outsider").also { XdCustomFieldPrototype.findByName("Assignee")!!.setValue(it, XdUser.findOrCreate("ex3")) }
        }
        // an issue with only imported events, marked LAYERED
        val imported = importedIssues(TestProgram.unique("LI-")).single()
        TestProgram.change("root") {
            (TestProgram.app.context.getBean("eventImporter") as EventImporter).importAddEvent(imported.entity, imported.entity, XdUser.findOrCreate("root").entity, 1000)
            // The issue is marked LAYERED while it holds only an imported ADD; after the run it
            // must read ONLY_IMPORTED.
            EventMethods.setImportType(imported.entity, EventSequenceTypeImpl.LAYERED.get())
        }
        TestProgram.change("tokyo") { XdCustomFieldPrototype.findByName(date)!!.setValue(dated, utc(2024, 3, 5, 23, 30, 0)) }
        // the assignees were cleared on 24 Nov 2017, at 19:00:00.001, 20:00 (ex3, not in the field's users) and 23:00:00.001 UTC
        TestProgram.change("root") { listOf(early, outsider, late).forEach { XdCustomFieldPrototype.findByName("Assignee")!!.setValue(it, null) } }
        // The three clearing events get fixed timestamps. Afterwards only early's ex1 comes back.
        // late, though ex2 is in the field's users, stays null at its later time, and outsider's
        // ex3 is not in the users.
        TestProgram.change(null) {
            val clearings = XdRealEvent.query(XdRealEvent::memberName eq XdCustomFieldPrototype.findByName("Assignee")!!.id).toList()
            clearings.single { it.target == early.entity }.timestamp = utc(2017, 11, 24, 19, 0, 1)
            clearings.single { it.target == outsider.entity }.timestamp = utc(2017, 11, 24, 20, 0, 0)
            clearings.single { it.target == late.entity }.timestamp = utc(2017, 11, 24, 23, 0, 1)
        }
        // Only these three marks are removed, so only these migrations run again in the next
        // runStart.
        unmark(listOf(RefactoringFixDateFieldTimestamps().name, RefactoringRestoreAssigneeForIdeaProject().name, RefactoringLayeredToSequential().name))
        val options = listOf("jetbrains.youtrack.event.refactoring.IdeaAssignees", RefactoringLayeredToSequential.KEY)
        // Both options are set for this one run and cleared in finally, even if the runner throws.
        options.forEach { System.setProperty(it, "true") }
        try {
            runStart()
        } finally {
            options.forEach { System.clearProperty(it) }
        }
        TestProgram.change(null) {
            val assignee = XdCustomFieldPrototype.findByName("Assignee")!!
            // The Tokyo value lands at 12:00 UTC of the next calendar day.
            assertEquals(utc(2024, 3, 6, 12, 0, 0), XdCustomFieldPrototype.findByName(date)!!.getValue(dated))
            assertEquals(listOf(XdUser.findOrCreate("ex1"), null, null), listOf(assignee.getValue(early), assignee.getValue(outsider), assignee.getValue(late)))
            assertEquals(EventSequenceTypeImpl.ONLY_IMPORTED.get(), EventMethods.getEventSequenceType(imported.entity))
        }
    }
}
