package jetbrains.youtrack.event.rest

import jetbrains.charisma.customfields.persistence.XdBundle
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl
import jetbrains.charisma.persistence.security.UserRoleImpl
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.event.TestProgram
import jetbrains.youtrack.persistent.*

/**
 * An issue changed by several users over time: the admin creates it, alice (in group devs) edits it,
 * sets the list field [stage] to Seed and comments, then the admin links it, comments for devs only,
 * attaches a file and one for devs only, sets [stage] to Sprout and edits it again.
 * carol may read the project but is not in devs; bob may read nothing. [afterAlice] lies between
 * alice's change and the admin's second one.
 */
class HistoryInput {
    val admin = TestProgram.unique("jbAdmin")
    val alice = TestProgram.unique("jbAlice")
    val carol = TestProgram.unique("jbCarol")
    val bob = TestProgram.unique("jbBob")
    val note = TestProgram.unique("Note")
    val stage = TestProgram.unique("Stage")
    lateinit var issue: XdIssue
    lateinit var other: XdIssue
    val id: String
    val afterAlice: Long

    init {
        TestProgram.change(admin) {
            val root = XdUser.findOrCreate(admin)
            val a = XdUser.findOrCreate(alice)
            val c = XdUser.findOrCreate(carol)
            XdUser.findOrCreate(bob)
            // The admin gets every permission, with no project given.
            UserRoleImpl.grant(root.entity, null, *Permission.values())
            val project = XdProject.new("History", TestProgram.unique("JBH"), root)
            // Alice may read and update issues in this project only. Carol may only read, and bob
            // gets no role at all.
            UserRoleImpl.grant(a.entity, project.entity, Permission.READ_ISSUE, Permission.UPDATE_ISSUE, Permission.READ_COMMENT)
            UserRoleImpl.grant(c.entity, project.entity, Permission.READ_ISSUE, Permission.READ_COMMENT)
            val devs = XdUserGroup.findOrCreate(TestProgram.unique("devs"))
            devs.addUser(a)
            // "No note" is what a change from no value shows; IssueChangesTest expects it.
            XdProjectCustomField.new(project, XdCustomFieldPrototype.findOrCreate(note, "string"), null).nullValueText = "No note"
            // "enum[1]" is a single-value list field whose bundle holds Seed and Sprout.
            XdProjectCustomField.new(project, XdCustomFieldPrototype.findOrCreate(stage, "enum[1]"), XdBundle.new(stage, "Seed", "Sprout"))
            other = XdIssue.new(project, root, "Other")
            // Only devs may read other, so a link to it is hidden from carol.
            other.permittedGroup = devs
        }
        // The issue is created in its own change, so its creation is apart from alice's edits.
        TestProgram.change(admin) { issue = XdIssue.new(other.project, XdUser.findOrCreate(admin), "First") }
        // The pauses keep the changes at distinct times. afterAlice lies at least 5 ms after
        // alice's change and 5 ms before the admin's second one, so a window bounded by it splits
        // the two.
        Thread.sleep(5)
        TestProgram.change(alice) {
            issue.summary = "Second"
            issue.description = "Text"
            XdCustomFieldPrototype.findByName(note)!!.setValue(issue, "n1")
            issue.tags.add(XdIssueTag.findOrCreate(XdUser.findOrCreate(alice), "mine"))
            XdIssueComment.new(issue, XdUser.findOrCreate(alice), "Alice says")
            setStage("Seed")
        }
        Thread.sleep(5)
        afterAlice = System.currentTimeMillis()
        Thread.sleep(5)
        TestProgram.change(admin) {
            XdIssueLinkPrototype.findOrCreate("Relates", "relates to", "relates to").link(issue, other)
            // Both this comment and the secret.txt attachment are limited to devs.
            XdIssueComment.new(issue, XdUser.findOrCreate(admin), "Secret").permittedGroup.add(other.permittedGroup!!)
            XdIssueAttachment.new(issue, XdUser.findOrCreate(admin), "a.txt", 10)
            XdIssueAttachment.new(issue, XdUser.findOrCreate(admin), "secret.txt", 5).permittedGroup.add(other.permittedGroup!!)
            // The stage moves from Seed to Sprout in the admin's second change.
            setStage("Sprout")
            issue.summary = "Third"
        }
        id = TestProgram.change(null) { issue.idReadable }
    }

    private fun setStage(value: String) = XdCustomFieldPrototype.findByName(stage)!!.let {
        // The bundle value is found through the field type and the issue's project field; the !!
        // throws if either field is missing.
        it.setValue(issue, it.type.fromString(value, CustomFieldPrototypeImpl.findProjectCustomField(issue.project.entity, stage)!!))
    }
}
