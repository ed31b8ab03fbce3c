/*
 * Base adapter for a change to a single association. The old and new targets are the first
 * entities of the given type among the event's removed and added links. Subclasses decide how each
 * target renders as text. The presentation reads "Name: old→new", with "null" printed where a side
 * is missing.
 */
package jetbrains.youtrack.event.adapter

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.first

abstract class SingleAssociationEventAdapter<ValueToString : XdEntity>(event: Event, type: XdEntityType<out ValueToString>) : AbstractEventNotificationAdapter<String>(event) {
    override val isMultiValue = false
    /**
     * The unchecked cast lets the query helpers return ValueToString instead of the wildcard type.
     */
    val type: XdEntityType<ValueToString> = type as XdEntityType<ValueToString>

    override val presentation: String
        get() {
            val sb = StringBuilder()
            sb.append(name).append(DELIMITER).append(oldValue).append(CHANGE).append(newValue)
            return sb.toString()
        }

    override val oldValue: String?
        get() = getValuePresentation(doGetOldValue())

    override val newValue: String?
        get() = getValuePresentation(doGetNewValue())

    override val addedValues: Iterable<String>?
        get() = null

    override val removedValues: Iterable<String>?
        get() = null

    protected abstract fun getValuePresentation(value: ValueToString?): String?

    override val addedPresentation
        get() = getNamedValues(doGetNewValue())

    override val removedPresentation
        get() = getNamedValues(doGetOldValue())

    private fun getNamedValues(value: ValueToString?): List<NamedValue<Entity>?> {
        // An absent target yields a one-element list that holds null, not an empty list, so
        // consumers must handle null entries.
        return listOf<NamedValue<Entity>?>(value?.let { NamedValue(it.entity, getValuePresentation(it)) })
    }

    private fun doGetNewValue(): ValueToString? {
        return event.addedLinks.asQuery(type).first()
    }

    private fun doGetOldValue(): ValueToString? {
        return event.removedLinks.asQuery(type).first()
    }

    companion object {
        private val DELIMITER = ": "
        private val CHANGE = "\u2192"
    }
}
