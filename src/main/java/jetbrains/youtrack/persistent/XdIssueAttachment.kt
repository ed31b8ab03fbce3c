/*
 * Typed view of an attachment entity, whose fields are delegates that read and write the wrapped
 * entity. new builds the entity through IssueAttachmentImpl.constructor from the raw issue and
 * author entities, name and size, and wraps the result as this class.
 */
package jetbrains.youtrack.persistent

import jetbrains.charisma.persistent.IssueAttachmentImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdStringProp

/** An attachment (see IssueAttachmentImpl). */
class XdIssueAttachment(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<IssueAttachmentImpl, XdIssueAttachment>() {
        fun new(issue: XdIssue, author: XdUser, name: String, size: Long): XdIssueAttachment =
            wrap(IssueAttachmentImpl.constructor(issue.entity, author.entity, name, size))
    }

    var name by xdStringProp()
    var size by xdLongProp()
    var created by xdLongProp()
    var updated by xdLongProp()
    var removed by xdBooleanProp()
    var draft by xdBooleanProp()
    /**
     * This link is optional, unlike a comment's issue link, so issue reads as null when the
     * attachment has no issue.
     */
    var issue by xdLink0_1(XdIssue)
    var author by xdLink0_1(XdUser)
    var comment by xdLink0_1(XdIssueComment)
    val permittedGroup by xdLink0_N(XdUserGroup)
    val permittedUser by xdLink0_N(XdUser)
}
