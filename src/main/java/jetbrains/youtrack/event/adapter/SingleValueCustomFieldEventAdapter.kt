/*
 * Presents a change to a single-value custom field from an event. The old value is rendered from
 * the first removed link and the new value from the first added link, and the added and removed
 * value lists are null.
 */
package jetbrains.youtrack.event.adapter

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event

class SingleValueCustomFieldEventAdapter(event: Event, prototype: XdCustomFieldPrototype)
    : EntityCustomFieldEventAdapter(event, prototype) {

    /**
     * Starts false, and isMultiValue returns it.
     */
    private var multiValue = false

    override val oldValue: String get() {
        // Only the first removed link counts; with no removed link, null goes to
        // getFieldValuePresentation.
        return getFieldValuePresentation(event.removedLinks.firstOrNull())
    }

    override val newValue: String get() {
        return getFieldValuePresentation(event.addedLinks.firstOrNull())
    }

    override val addedValues: Iterable<String>? get() {
        return null
    }

    override val removedValues: Iterable<String>? get() {
        return null
    }

    override val isMultiValue: Boolean get() {
        return multiValue
    }
}
