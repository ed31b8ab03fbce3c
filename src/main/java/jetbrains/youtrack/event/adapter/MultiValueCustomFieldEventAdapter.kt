/*
 * Reports a change to a multi-value custom field as lists of removed and added value
 * presentations, built from the event's removed and added links. The single old and new values are
 * always null for this kind of field.
 */
package jetbrains.youtrack.event.adapter

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.youtrack.api.events.Event

class MultiValueCustomFieldEventAdapter(event: Event, prototype: XdCustomFieldPrototype) :
        EntityCustomFieldEventAdapter(event, prototype) {
    override val isMultiValue: Boolean = true

    override val removedValues: Iterable<String>
        get() {
            return event.removedLinks.map { getFieldValuePresentation(it) }
        }

    override val addedValues: Iterable<String>
        get() {
            return event.addedLinks.map { getFieldValuePresentation(it) }
        }

    override val newValue: String?
        get() = null

    override val oldValue: String?
        get() = null
}
