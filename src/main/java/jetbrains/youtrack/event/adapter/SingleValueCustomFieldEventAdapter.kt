package jetbrains.youtrack.event.adapter

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event

/**
 * Adapter for a single-valued link custom field: old and new values come from the first removed
 * and first added link.
 */
class SingleValueCustomFieldEventAdapter(event: Event, prototype: XdCustomFieldPrototype)
    : EntityCustomFieldEventAdapter(event, prototype) {

    /**
     * Never reassigned, so this adapter always reports itself as single-valued.
     */
    private var isMultiValue = false

    override fun getOldValue(): String {
        return getFieldValuePresentation(event.removedLinks.firstOrNull())
    }

    override fun getNewValue(): String {
        return getFieldValuePresentation(event.addedLinks.firstOrNull())
    }

    /**
     * Single-valued fields report changes only through old and new values, so the value lists are
     * null.
     */
    override fun getAddedValues(): Iterable<String>? {
        return null
    }

    override fun getRemovedValues(): Iterable<String>? {
        return null
    }

    override fun isMultiValue(): Boolean {
        return isMultiValue
    }
}
