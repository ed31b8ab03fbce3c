/*
 * Typed view of a user: login, full name and groups are stored fields. The visible name and the
 * permission checks are handed to UserImpl, with this user's raw entity passed last.
 */
package jetbrains.youtrack.persistent

import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.core.security.Permission
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdStringProp

class XdUser(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<UserImpl, XdUser>() {
        /** The user of that login, created (in the all-users group) when missing. */
        fun findOrCreate(login: String): XdUser = wrap(UserImpl.findOrCreate(login))
    }

    var login by xdStringProp()
    var fullName by xdStringProp()
    val groups by xdLink0_N(XdUserGroup)

    val visibleName: String get() = (mpsType as UserImpl).getVisibleName(entity)

    fun hasPermission(permission: Permission): Boolean = (mpsType as UserImpl).hasPermission(permission, entity)

    /**
     * Like hasPermission, but it also passes the project's entity to UserImpl.
     */
    fun hasPermissionInProject(permission: Permission, project: XdProject): Boolean =
        (mpsType as UserImpl).hasPermissionInProject(permission, project.entity, entity)
}
