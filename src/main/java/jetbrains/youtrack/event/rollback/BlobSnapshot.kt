/*
 * Follows one named blob of an entity as its events are undone one after another. The held value
 * starts as the entity's current blob string. Each rollback treats the held value as the event's
 * new value, asks the event for the old value and keeps that old value.
 */
package jetbrains.youtrack.event.rollback

import jetbrains.dnq.lang.asPersistentClass
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl

class BlobSnapshot(val target: Entity, val name: String) : Snapshot {
    var inited = false
    var blobStringValue: Comparable<*>? = null //nothing should be written to db using this object as temporary storage

    // lazily reads the current blob string on first access
    val value: Comparable<*>?
        get() {
            if (!inited) {
                blobStringValue = target.getBlobString(name)
                inited = true
            }
            return blobStringValue
        }

    override fun rollback(pEvent: Entity): Event {
        val persistentEvent = pEvent.asPersistentClass() as AbstractPersistentEventImpl
        try {
            val newValue = value
            val oldValue = persistentEvent.getOldPropertyValue(newValue, pEvent)
            // Keeping the old value makes the next rollback on this snapshot see it as that
            // event's new value.
            blobStringValue = oldValue
            return when {
                (oldValue == null && newValue == null) -> CorruptedEvent(pEvent)
                else -> PropertyEvent(pEvent, name, oldValue, newValue, null)
            }
        } catch(ex: RuntimeException) {
            // A failure while reading the old value leaves the held value unchanged and reports
            // the event as corrupted.
            return CorruptedEvent(pEvent)
        }
    }


}
