/*
 * Matches events on an entity of the category's type that name no member, and wraps no linked
 * entities.
 */
package jetbrains.youtrack.event.category

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event

interface AddEntityCategory : EntityEventCategory {
    override fun match(e: Event): Boolean {
        // Events that name a member are rejected before the entity type is compared.
        return e.memberName == null && super.match(e)
    }

    override fun wrapLink(linkedEntity: Entity): Any? {
        return null
    }
}
