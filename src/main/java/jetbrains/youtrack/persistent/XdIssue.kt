package jetbrains.youtrack.persistent

import jetbrains.charisma.persistent.IssueImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.core.security.Operation
import kotlinx.dnq.XdEntity
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdNullableLongProp
import kotlinx.dnq.xdStringProp

/** An issue (see IssueImpl for what is stored where). */
class XdIssue(entity: Entity) : XdEntity(entity), XdTextContainer {
    /**
     * new only wraps what IssueImpl.constructor made; numbering in the project happens there.
     */
    companion object : XdLegacyEntityType<IssueImpl, XdIssue>() {
        /** A new issue in the project by the reporter, numbered in the project. */
        fun new(project: XdProject, reporter: XdUser, summary: String): XdIssue =
            wrap(IssueImpl.constructor(project.entity, reporter.entity, summary))
    }

    var numberInProject by xdLongProp()
    var summary by xdStringProp()
    var description by xdBlobStringProp()
    var created by xdLongProp()
    var updated by xdLongProp()
    var resolved by xdNullableLongProp()
    var deleted by xdBooleanProp()
    var votes by xdLongProp()
    override var usesMarkdown by xdBooleanProp()
    var project by xdLink1(XdProject)
    var reporter by xdLink1(XdUser)
    var updatedBy by xdLink0_1(XdUser)
    /**
     * Set only while the issue is a draft; isDraft, isReported and becomesReported all read it.
     */
    var draftOwner by xdLink0_1(XdUser)
    var permittedGroup by xdLink0_1(XdUserGroup)
    /**
     * To-many links are read-only properties, so change them through the collection, as with
     * tags.add.
     */
    val comments by xdLink0_N(XdIssueComment)
    val attachments by xdLink0_N(XdIssueAttachment)
    val tags by xdLink0_N(XdIssueTag)
    val voters by xdLink0_N(XdUser)

    /** The project's short name and the number: "JT-12". */
    val idReadable: String get() = (mpsType as IssueImpl).getId(entity)

    /**
     * deleted is not checked, so a deleted draft still counts as a draft.
     */
    val isDraft: Boolean get() = draftOwner != null

    /** Neither a draft nor deleted. */
    val isReported: Boolean get() = draftOwner == null && !deleted

    /** Reported in this transaction: new and not a draft, or its draft owner just cleared. */
    val becomesReported: Boolean get() = isReported && (isNew || hasChanges(XdIssue::draftOwner))

    override val markupText: String? get() = description

    /** Moves the issue to the project (keeping its former key in its project trace). */
    fun moveTo(project: XdProject) = (mpsType as IssueImpl).moveToProject(project.entity, entity)

    /**
     * Checks the given user, not the signed-in one as XdIssueComment.isAccessible does.
     */
    fun isAccessible(operation: Operation, user: XdUser): Boolean = (mpsType as IssueImpl).isAccessible(operation, user.entity, entity)
}
