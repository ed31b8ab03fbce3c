/*
 * Contract for expanding one persistent event, matched by member name, into several categorizable
 * events.
 */
package jetbrains.youtrack.event.rollback

import jetbrains.exodus.entitystore.Entity

interface EventMultiplier {
    val matchedMember: String
    fun multiply(pEvent: Entity): Iterable<CategorizableEvent>
}
