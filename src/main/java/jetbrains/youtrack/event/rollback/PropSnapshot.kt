/*
 * Walks one property of an entity backwards through persisted change events. The current value is
 * read lazily from the entity unless setValue supplies it first. Each rollback replaces that value
 * with the event's old value, so the next rollback starts from the earlier state.
 */
package jetbrains.youtrack.event.rollback

import jetbrains.dnq.lang.asPersistentClass
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl

class PropSnapshot(val target: Entity, val name: String) : Snapshot {
    var inited: Boolean = false
    var propertyValue: Comparable<*>? = null

    override fun rollback(pEvent: Entity): Event {
        val pe = pEvent.asPersistentClass() as AbstractPersistentEventImpl
        try {
            val value = getValue()
            val oldValue = pe.getOldPropertyValue(value, pEvent)
            // This is stored before the null check, so in the corrupted case the snapshot simply
            // stays null.
            propertyValue = oldValue
            if (oldValue == null && value == null) {
                return CorruptedEvent(pEvent)
            }
            return PropertyEvent(pEvent, name, oldValue, value, null)
        } catch (ex: RuntimeException) {
            return CorruptedEvent(pEvent)
        }

    }

    fun setValue(value: Comparable<*>?) {
        inited = true
        propertyValue = value
    }

    fun getValue(): Comparable<*>? {
        if (!inited) {
            propertyValue = target.getProperty(name)
            inited = true
        }
        return propertyValue
    }
}
