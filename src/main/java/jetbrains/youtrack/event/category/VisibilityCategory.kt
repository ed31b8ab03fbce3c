/*
 * Matches events on the category's entity type that change its permittedGroup or permittedUser
 * member, and isGroup tells which one changed.
 */
package jetbrains.youtrack.event.category

import jetbrains.youtrack.api.events.Event

interface VisibilityCategory : EntityEventCategory {

    override fun match(e: Event): Boolean {
        if (super.match(e)) {
            val memberName = e.memberName
            if (memberName == GROUP_MEMBER_NAME || memberName == USER_MEMBER_NAME) {
                return true
            }
        }
        return false
    }

    companion object {
        private const val GROUP_MEMBER_NAME = "permittedGroup"
        private const val USER_MEMBER_NAME = "permittedUser"
    }

    /**
     * True only for permittedGroup; any other member name, including permittedUser, gives false.
     */
    fun isGroup(e: Event) =  e.memberName == GROUP_MEMBER_NAME
}
