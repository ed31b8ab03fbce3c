/*
 * Wraps one event merge and its issue as a feed group. The group's author and time come from the
 * merge. Its items are the merge's visible events outside the default category. Each event becomes
 * the activity its category creates, or a plain ActivityItemImpl when that is null. Every getter
 * recomputes its value from the merge on each access.
 */
package jetbrains.youtrack.event.gaprest.impl

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.charisma.persistence.security.UserGroupImpl
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.event.category.EventCategorizer
import jetbrains.youtrack.event.gaprest.ActivityItem
import jetbrains.youtrack.event.gaprest.ActivityItemGroup
import jetbrains.youtrack.gaprest.db.wrap

open class ActivityItemGroupImpl(val merge: EventMerge, @field:JsonIgnore val issue: Entity) : ActivityItemGroup {
    open val `$type`: String
        get() = ActivityItemGroup::class.java.name

    override val author: User?
        get() = merge.author.wrap<User>()

    override val timestamp: Long?
        get() = merge.lastTimestamp

    override val events: Iterable<ActivityItem>
        get() {
            // The categorizer bean is looked up again on every read of events, so the default
            // category always reflects the current bean.
            val defaultCategory = (ServiceLocator.getBean("eventCategorizer") as EventCategorizer).defaultCategory
            // Events in the default category are dropped. For example, if a merge has three
            // visible events and one is in the default category, two items are returned.
            return merge.getVisibleEvents { it.category != defaultCategory }.map {
                (it.category.createActivity(it) as ActivityItem?) ?: ActivityItemImpl(it)
            }
        }

    val relatedGroup: UserGroup?
        get() {
            // The lookup uses the merge author and the issue, so the value is null when no related
            // group is found.
            val group = UserGroupImpl.getMostRelatedGroup(issue, merge.author)
            return group?.wrap<UserGroup>()
        }
}
