/*
 * Checks that an entity has at most one add event and one remove event during rollback. The first
 * of each kind is recorded, a second one yields a corrupted event, and every other event type
 * passes through as a non-property event.
 */
package jetbrains.youtrack.event.rollback

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.persistent.XdEventType

class EntityExistenceSnapshot : Snapshot {
    var added: Boolean? = null
    var removed: Boolean? = null

    override fun rollback(pEvent: Entity): Event {
        val entity = pEvent.getLink("type")
        if (entity == XdEventType.ADD.entity) {
            when (added) {
                null -> added = true
                else -> return CorruptedEvent(pEvent)
            }
        } else if (entity == XdEventType.REMOVE.entity) {
            when (removed) {
                null -> removed = true
                else -> return CorruptedEvent(pEvent)
            }
        }
        return NonPropertyEvent(pEvent)
    }
}
