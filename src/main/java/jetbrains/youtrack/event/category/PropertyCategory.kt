/*
 * Mixin for categories that wrap no linked entity, so wrapLink always returns null.
 */
package jetbrains.youtrack.event.category

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.EventCategory

interface PropertyCategory : EventCategory {
    override fun wrapLink(linkedEntity: Entity): Any? {
        return null
    }
}
