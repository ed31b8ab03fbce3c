/*
 * Typed view of a user group with a name and its users; findOrCreate and addUser call static
 * UserGroupImpl methods on raw entities.
 */
package jetbrains.youtrack.persistent

import jetbrains.charisma.persistence.security.UserGroupImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdStringProp

class XdUserGroup(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<UserGroupImpl, XdUserGroup>() {
        fun findOrCreate(name: String): XdUserGroup = wrap(UserGroupImpl.findOrCreate(name))
    }

    var name by xdStringProp()
    val users by xdLink0_N(XdUser)

    /**
     * Adds through UserGroupImpl, not through the users link directly.
     */
    fun addUser(user: XdUser) = UserGroupImpl.addUser(entity, user.entity)
}
