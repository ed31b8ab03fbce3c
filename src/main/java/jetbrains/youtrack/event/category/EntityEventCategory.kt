/*
 * Base for categories bound to one entity type: an event matches when its target's type equals
 * getEntityType(), and sub-interfaces narrow this further.
 */
package jetbrains.youtrack.event.category

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory

interface EntityEventCategory : EventCategory {

    fun getEntityType(): String

    override fun match(e: Event): Boolean {
        return e.target.type == getEntityType()
    }
}
