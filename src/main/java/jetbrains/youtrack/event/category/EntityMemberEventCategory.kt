/*
 * Narrows entity-type matching to events on one member of that entity, the one named by
 * acceptedMemberName.
 */
package jetbrains.youtrack.event.category

import jetbrains.youtrack.api.events.Event

interface EntityMemberEventCategory : EntityEventCategory {

    val acceptedMemberName: String

    override fun match(e: Event): Boolean {
        return super.match(e) && e.memberName == acceptedMemberName
    }
}
