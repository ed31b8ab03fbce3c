/*
 * Typed view of a tag: a name, an optional owner and an optional group it is visible to, with
 * lookup and creation handed to IssueTagImpl.getTag.
 */
package jetbrains.youtrack.persistent

import jetbrains.charisma.smartui.persistent.IssueTagImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdStringProp

/** A tag (see IssueTagImpl). */
class XdIssueTag(entity: Entity) : XdEntity(entity) {
    /**
     * findOrCreate passes true as getTag's last argument, which is what makes a missing tag be
     * created.
     */
    companion object : XdLegacyEntityType<IssueTagImpl, XdIssueTag>() {
        /** The owner's tag of that name, created when missing. */
        fun findOrCreate(owner: XdUser, name: String): XdIssueTag = wrap(IssueTagImpl.getTag(owner.entity, name, true))
    }

    var name by xdStringProp()
    var owner by xdLink0_1(XdUser)
    var visibleForGroup by xdLink0_1(XdUserGroup)
}
