/*
 * Reports changes to an event's permitted groups. The added and removed link lists are each
 * wrapped as UserGroup entities through XodusDatabase.
 */
package jetbrains.youtrack.event.gaprest.impl

import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.gaprest.db.XodusDatabase

open class VisibilityGroupActivityItem(_event: Event? = null)
    : VisibilityActivityItem(_event) {

    override val targetSubMember: String? = "permittedGroups"

    /**
     * This is a getter with no cached value, so every read maps the event's links into new
     * wrappers.
     */
    override val added: List<UserGroup>?
        get() = event.addedLinks.map { XodusDatabase.wrap(UserGroup::class.java, it) }

    override val removed: List<UserGroup>?
        get() = event.removedLinks.map { XodusDatabase.wrap(UserGroup::class.java, it) }

}
