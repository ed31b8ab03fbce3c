package jetbrains.youtrack.event.refactoring

import jetbrains.charisma.event.InMemoryEventType
import jetbrains.charisma.persistent.ApplicationMetaDataImpl
import jetbrains.charisma.refactoring.RefactoringRunner
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.event.TestProgram
import jetbrains.youtrack.event.persistent.PersistentEventFactory
import jetbrains.youtrack.event.persistent.XdEventType
import jetbrains.youtrack.event.persistent.XdRealEvent
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.persistent.*
import kotlinx.dnq.query.contains
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/**
 * The program starts once per test run, on an empty store, so its start has already run the
 * migrations and marked them applied. Old-shaped data is made here the way an older version left it
 * (including the missing applied marks), then the runner is called by the same path the start
 * calls; a second call stands for the next start.
 */
class MigrationsTest {

    private val migrations = listOf(RefactoringSplitModifyEventType().name, RefactoringRemoveEmptyTagPropertyEvents_JT_28701().name,
            RefactoringRemoveEventsForRemovedCustomFields().name, CleanupHistoryUpdatedByLinkRefactoring().name,
            RefactoringMakeCommentAttachmentsBidir().name)

    private fun runStart() = RefactoringRunner().run(TestProgram.app.context)

    private fun applied(): List<Boolean> = TestProgram.change(null) {
        val meta = ApplicationMetaDataImpl.get()
        val impl = ApplicationMetaDataImpl()
        migrations.map { impl.isRefactoringApplied(it, meta) }
    }

    private class Old(val modify: Entity, val tags: Entity, val goneField: Entity, val issue: XdIssue, val attachment: XdIssueAttachment)

    /** Old-shaped data: a bare MODIFY event, an empty tags event, an event of a removed field, a stale link, a one-way attachment. */
    private fun oldShapedData(): Old = TestProgram.change("root") {
        val root = XdUser.findOrCreate("root")
        val issue = XdIssue.new(XdProject.new("Old", TestProgram.unique("OLD"), root), root, "Old")
        fun event(member: String, type: InMemoryEventType) =
                PersistentEventFactory().create(issue.entity, root.entity, type, System.currentTimeMillis(), member)
        val modify = event("summary", InMemoryEventType.MODIFY_PROPERTY).also { XdRealEvent.wrap(it).type = XdEventType.MODIFY }
        val tags = event("tags", InMemoryEventType.MODIFY_PROPERTY)
        val goneField = event("__CUSTOM_FIELD__gone", InMemoryEventType.MODIFY_LINK)
        issue.entity.setLink("historyUpdatedBy", root.entity)
        val comment = XdIssueComment.new(issue, root, "With a file")
        val attachment = XdIssueAttachment.new(issue, root, "a.txt", 1)
        comment.attachments.add(attachment)
        Old(modify, tags, goneField, issue, attachment)
    }

    private fun unmark() = TestProgram.change(null) {
        val meta = ApplicationMetaDataImpl.get()
        val left = (meta.getProperty("appliedRefactorings") as String?).orEmpty().split("\n").filter { it !in migrations }
        meta.setProperty("appliedRefactorings", left.joinToString("\n"))
    }

    /** What is still old-shaped: [MODIFY type, tags event, removed-field event, historyUpdatedBy, attachment without comment]. */
    private fun oldShapes(old: Old): List<Boolean> = TestProgram.change(null) {
        listOf(XdRealEvent.wrap(old.modify).type == XdEventType.MODIFY, !old.tags.isRemoved(), !old.goneField.isRemoved(),
                old.issue.entity.getLink("historyUpdatedBy") != null, old.attachment.comment == null)
    }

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
            assertTrue(first.attachment.comment!!.attachments.contains(first.attachment))
        }

        val second = oldShapedData()
        runStart()
        assertEquals(List(5) { true }, oldShapes(second), "the next start changes nothing")
    }
}
