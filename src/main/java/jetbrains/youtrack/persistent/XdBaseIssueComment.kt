/*
 * Typed base for comment entities: its companion binds the type to BaseIssueCommentImpl, and every
 * comment has a required link to its issue.
 */
package jetbrains.youtrack.persistent

import jetbrains.charisma.persistent.BaseIssueCommentImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdLink1

abstract class XdBaseIssueComment(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<BaseIssueCommentImpl, XdBaseIssueComment>()

    var issue by xdLink1(XdIssue)
}
