package jetbrains.youtrack.event.gaprest

import jetbrains.charisma.persistence.user.User

/**
 * A group of activity items.
 */
interface ActivityItemGroup : Activity {
    /**
     * Nullable here, unlike ActivityItem.author, because the group takes it from the merge.
     */
    val author: User?
    val timestamp: Long?
    val events: Iterable<ActivityItem>
}
