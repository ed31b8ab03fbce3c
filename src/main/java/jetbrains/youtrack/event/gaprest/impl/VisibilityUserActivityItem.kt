/*
 * Reports changes to an event's permitted users. The added and removed link lists are each wrapped
 * as User entities through XodusDatabase.
 */
package jetbrains.youtrack.event.gaprest.impl

import jetbrains.charisma.persistence.user.User
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.gaprest.db.XodusDatabase

open class VisibilityUserActivityItem(_event: Event? = null)
    : VisibilityActivityItem(_event) {

    override val targetSubMember: String? = "permittedUsers"

    /**
     * This is a getter, so the links are mapped again into new User wrappers on every read.
     */
    override val added: List<User>?
        get() = event.addedLinks.map { XodusDatabase.wrap(User::class.java, it) }

    override val removed: List<User>?
        get() = event.removedLinks.map { XodusDatabase.wrap(User::class.java, it) }

}
