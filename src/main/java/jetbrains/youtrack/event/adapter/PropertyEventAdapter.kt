/*
 * Base adapter for a change to a single-valued property. The old and new values are the event's
 * property values converted to strings, and the presentation reads "Name: old→new", with "null"
 * printed for a missing side. Subclasses override getPropertyValue or the value getters to change
 * how values render. Both the presentation and the named-value lists read through those getters,
 * so they pick up the overrides.
 */
package jetbrains.youtrack.event.adapter

import jetbrains.youtrack.api.events.Event

import org.apache.commons.lang.StringUtils

open class PropertyEventAdapter(event: Event, val explicitName: String? = null) : AbstractEventNotificationAdapter<String>(event) {
    override val isMultiValue = false

    /**
     * An explicit name takes priority over the inherited one. StringUtils.capitalize upper-cases
     * only the first character and passes null through unchanged.
     */
    override val name: String?
        get() = StringUtils.capitalize(explicitName ?: super.name)

    override val presentation: String
        get() {
            val sb = StringBuilder()
            sb.append(name).append(DELIMITER).append(oldValue).append(CHANGE).append(newValue)
            return sb.toString()
        }

    override val oldValue: String?
        get() = getPropertyValue(event.oldPropertyValue)

    override val newValue: String?
        get() = getPropertyValue(event.newPropertyValue)

    override val removedValues: Iterable<String>?
        get() = null
    override val addedValues: Iterable<String>?
        get() = null

    protected open fun getPropertyValue(value: Any?): String? {
        return if (value != null) value.toString() else null
    }

    override val removedPresentation: List<NamedValue<*>>
        get() = listOf(NamedValue(event, oldValue))

    override val addedPresentation: List<NamedValue<*>>
        get() = listOf(NamedValue(event, newValue))

    companion object {
        private val DELIMITER = ": "
        private val CHANGE = "\u2192"
    }
}
