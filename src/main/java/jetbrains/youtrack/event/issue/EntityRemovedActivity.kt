/*
 * Describes an entity removed from an issue as an activity whose type is always REMOVE. The
 * removed property returns the same object as target.
 */
package jetbrains.youtrack.event.issue

import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.Issue
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.event.gaprest.Activity

open class EntityRemovedActivity(open val target: EntityRemovedTarget? = null,
                                 open val category: EventCategory? = null,
                                 open val author: User? = null,
                                 open val timestamp: Long = 0L,
                                 private val rootIssue: Issue? = null)
    : Entity(), Activity {

    /**
     * Joins the target and issue ids with a dot: target "a" and issue "X-1" give "a.X-1". Throws
     * if either is null.
     */
    val id: String
        get() = "${target!!.id}.${rootIssue!!.id}"

    val type: String
        get() = "REMOVE"

    val removed: Entity?
        get() = target
}
