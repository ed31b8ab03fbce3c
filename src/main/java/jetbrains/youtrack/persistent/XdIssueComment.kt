/*
 * Typed view of a comment: it inherits the required issue link from XdBaseIssueComment and adds
 * its text, time stamps and access links. It offers its text to XdTextContainer users as
 * markupText. Creation and the access check are handed to IssueCommentImpl, with the raw entities
 * passed in; the check also passes the current user.
 */
package jetbrains.youtrack.persistent

import jetbrains.charisma.persistent.IssueCommentImpl
import jetbrains.charisma.persistent.currentUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.core.security.Operation
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp

/** A comment (see IssueCommentImpl). */
class XdIssueComment(entity: Entity) : XdBaseIssueComment(entity), XdTextContainer {
    companion object : XdLegacyEntityType<IssueCommentImpl, XdIssueComment>() {
        /**
         * The entity comes from IssueCommentImpl.constructor and is wrapped as this class, so it
         * is created inside the caller's transaction.
         */
        fun new(issue: XdIssue, author: XdUser, text: String): XdIssueComment =
            wrap(IssueCommentImpl.constructor(issue.entity, author.entity, text))
    }

    var text by xdBlobStringProp()
    var created by xdLongProp()
    var updated by xdLongProp()
    var deleted by xdBooleanProp()
    override var usesMarkdown by xdBooleanProp()
    var author by xdLink1(XdUser)
    var updatedBy by xdLink0_1(XdUser)
    val permittedGroup by xdLink0_N(XdUserGroup)
    val permittedUser by xdLink0_N(XdUser)
    val attachments by xdLink0_N(XdIssueAttachment)

    /**
     * text is a blob string that can be unset, so markupText is null when it is; the test's
     * clearing of comment.text reaches that case.
     */
    override val markupText: String? get() = text

    /** Whether the current user may do the operation. */
    fun isAccessible(operation: Operation): Boolean =
        (mpsType as IssueCommentImpl).isAccessible(operation, currentUser.get(), entity)
}
