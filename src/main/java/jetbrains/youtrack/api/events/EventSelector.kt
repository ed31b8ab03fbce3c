package jetbrains.youtrack.api.events

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.NodeBase
import jetbrains.exodus.query.PropertyRange

/**
 * Which events of an issue to read: the issue, optionally only some categories (null = all) and a
 * half-open time window [from, till) (a null bound leaves that side open).
 */
open class EventSelector(
        val issue: Entity,
        val categories: Set<EventCategory>? = null,
        val from: Long? = null,
        val till: Long? = null) {

    /**
     * A query node keeping entities whose long property [propertyName] lies in [from, till), or null
     * when the selector has no time bounds.
     */
    fun createTimestampRangeNode(propertyName: String): NodeBase? {
        // With no bound on either side there is no node, so the caller adds no time condition.
        if (from == null && till == null) return null
        // PropertyRange bounds are inclusive, hence till - 1: from 100, till 200 keeps 100..199. A
        // missing bound becomes the long extreme.
        return PropertyRange(propertyName, from ?: Long.MIN_VALUE, if (till == null) Long.MAX_VALUE else till - 1)
    }

    /** An extra condition on the issue's stored events; none here. */
    open fun getNode(): NodeBase? = null
}
