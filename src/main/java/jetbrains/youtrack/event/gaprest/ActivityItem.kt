/*
 * Describes one entry of the issue activity feed: its id, author, time, type and category, the
 * entity and member it changed, the removed and added values, and the filter field.
 */
package jetbrains.youtrack.event.gaprest

import jetbrains.charisma.keyword.FilterField
import jetbrains.charisma.persistence.user.User
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.api.events.EventCategory

/**
 * Activity visible in the issue activity feed.
 */
interface ActivityItem : Activity {

    val id: String
    val author: User
    val timestamp: Long?
    val type: String
    val removed: Any?
    val added: Any?
    val target: Entity?
    val targetMember: String?
    val field: FilterField?
    val category: EventCategory

}
