/*
 * Tests the jobs that export, import, snapshot and remove custom field events. Each job is run by
 * setting a system property named after it and calling EventRecoveryInit.start. The option value
 * is a file path, a project short name and a field name joined by colons. The helpers build a
 * project with an enum field and set values as alice. fieldEvents reduces the field's events to
 * (added names, removed names) pairs, so states before and after a job compare with one
 * assertEquals.
 */
package jetbrains.youtrack.event.refactoring

import jetbrains.charisma.customfields.persistence.XdBundle
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.youtrack.event.TestProgram
import jetbrains.youtrack.event.persistent.EventMethods
import jetbrains.youtrack.event.persistent.XdRealEvent
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.first
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.nio.file.Files

/**
 * The JSON jobs run at start through EventRecoveryInit when their option is set; the program
 * starts once per test run, so the test sets the option and calls the listener's start as the start
 * does. Files go to a temp dir.
 */
class JsonJobsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own temp directory.
     */
    private val dir = Files.createTempDirectory("jf-json").toFile()

    private fun start(key: String, value: String) {
        val option = "jetbrains.youtrack.event.refactoring.$key"
        // The property is cleared in finally, so a failing job cannot leave the option set for
        // later start calls in the same program.
        System.setProperty(option, value)
        try {
            val init = TestProgram.app.context.getBean(EventRecoveryInit::class.java)
            TestProgram.store.transactional { init.start() }
        } finally {
            System.clearProperty(option)
        }
    }

    /** Names of [added] / [removed] values of the issue's events of the field, in order. */
    private fun fieldEvents(issue: XdIssue, field: XdCustomFieldPrototype) = TestProgram.change(null) {
        // Only events whose memberName equals the field's id are kept, so other changes on the
        // issue do not show up in the pairs.
        EventMethods.getPersistentEventsDirect(issue.entity, null).map { XdRealEvent.wrap(it) }.filter { it.memberName == field.id }
                .map { e -> e.addedLinks.map { it.getProperty("name") } to e.removedLinks.map { it.getProperty("name") } }
    }

    /** A project [short] with an enum field of values Open, Fixed, and [n] issues. */
    private fun project(short: String, n: Int) = TestProgram.change("root") {
        val root = XdUser.findOrCreate("root")
        val project = XdProject.new("Json", short, root)
        // Because the field name is unique, each call builds its own field and bundle. enum[1] is
        // the type string given for the field.
        val field = XdCustomFieldPrototype.findOrCreate(TestProgram.unique("JfState"), "enum[1]")
        XdProjectCustomField.new(project, field, XdBundle.new(TestProgram.unique("jfStates"), "Open", "Fixed"))
        // This returns the field and n issues; for example, n = 2 gives two issues, both with the
        // summary Json.
        field to (1..n).map { XdIssue.new(project, root, "Json") }
    }

    private fun set(issue: XdIssue, field: XdCustomFieldPrototype, value: String) = TestProgram.change("alice") {
        XdUser.findOrCreate("alice")
        // The value is looked up by name among the children of the bundle linked to this project's
        // field. first throws if no child has that name.
        val bundle = field.getProjectCustomField(issue.project)!!.entity.getLink("bundle")!!
        field.setValue(issue, XdBundle.wrap(bundle).children.asSequence().first { it.name == value })
    }

    @Test
    fun `exported custom field events are read back by the import`() {
        val short = TestProgram.unique("JSN")
        val (field, issues) = project(short, 1)
        val issue = issues[0]
        set(issue, field, "Open")
        set(issue, field, "Fixed")
        // Setting Open and then Fixed gives two events: Open added, then Fixed added with Open
        // removed.
        val events = fieldEvents(issue, field)
        assertEquals(listOf(listOf("Open") to emptyList<String>(), listOf("Fixed") to listOf("Open")), events)

        val file = dir.resolve("events.json")
        start("exportCustomFieldEvents", "$file:$short:${field.name}")
        // The export writes the second event's names as compact JSON, so the exact substring is
        // searched for.
        assertTrue(file.readText().contains("\"added\":[\"Fixed\"],\"removed\":[\"Open\"]"), file.readText())

        // The last field event has its added and removed links emptied, so the history differs
        // until the import puts them back from the file.
        TestProgram.change(null) {
            EventMethods.getPersistentEventsDirect(issue.entity, null).map { XdRealEvent.wrap(it) }.last { it.memberName == field.id }
                    .apply { replaceAddedLinks(emptyList()); replaceRemovedLinks(emptyList()) }
        }
        assertNotEquals(events, fieldEvents(issue, field))
        // The import reads the same file with the same project and field and must restore the
        // pairs exactly.
        start("importCustomFieldEvents", "$file:$short:${field.name}")
        assertEquals(events, fieldEvents(issue, field))

        val bad = dir.resolve("bad.json")
        // An option with only a path, and no project or field, must not produce a file.
        start("exportCustomFieldEvents", "$bad")
        assertFalse(bad.exists(), "a malformed option is reported, nothing is written")
    }

    @Test
    fun `field events after the exported snapshot are removed where the value is back at the snapshot`() {
        val short = TestProgram.unique("JSR")
        val (field, issues) = project(short, 2)
        val (back, moved) = issues
        // Both issues start at Open before the snapshot. The 3 ms sleeps keep the snapshot's time
        // apart from the changes before and after it.
        issues.forEach { set(it, field, "Open") }
        val snapshot = dir.resolve("snapshot.json")
        Thread.sleep(3)
        start("exportIssueFieldValues", "$snapshot:$short:${field.name}")
        assertTrue(snapshot.readText().contains("\"valueNames\":[\"Open\"]"), snapshot.readText())

        Thread.sleep(3)
        set(back, field, "Fixed")
        set(back, field, "Open")
        set(moved, field, "Fixed")
        // The removal job writes what it removed to a file in the working directory, named from
        // the project short name and the field name. The test deletes that file in finally.
        val removed = java.io.File("${short}_${field.name}_removed-events.json")
        try {
            start("removeCustomFieldEvents", "$snapshot:$short:${field.name}")
            // Two events are removed: back's Fixed and the Open that brought it back to the
            // snapshot value.
            assertEquals(2, Regex("\"localId\"").findAll(removed.readText()).count(), removed.readText())
        } finally {
            removed.delete()
        }
        // back is left with only the event from before the snapshot.
        assertEquals(listOf(listOf("Open") to emptyList<String>()), fieldEvents(back, field))
        assertEquals(listOf(listOf("Open") to emptyList<String>(), listOf("Fixed") to listOf("Open")), fieldEvents(moved, field), "value differs from the snapshot: kept")
    }
}
