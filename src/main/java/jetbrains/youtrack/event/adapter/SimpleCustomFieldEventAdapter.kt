/*
 * Adapts a change to a single-value custom field. The field prototype supplies the display name,
 * and both values are rendered through the shared category presentation helper rather than
 * toString. The named-value lists pair the prototype entity with the rendered text and the raw
 * event value. The rule type depends on whether the field is the project's spent-time field.
 */
package jetbrains.youtrack.event.adapter

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.timeTracking.timeTrackingProvider
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.event.category.getPresentation
import jetbrains.youtrack.persistent.XdIssue

import kotlinx.dnq.toXd

class SimpleCustomFieldEventAdapter(event: Event, private val prototype: XdCustomFieldPrototype) : PropertyEventAdapter(event) {

    override val name: String
        get() = prototype.presentation

    private fun getFieldValuePresentation(value: Any?): String = getPresentation(event, prototype, value)

    override val oldValue: String
        get() = getFieldValuePresentation(event.oldPropertyValue)

    override val newValue: String
        get() = getFieldValuePresentation(event.newPropertyValue)

    override val removedPresentation: List<NamedValue<Entity>>
        get() {
            val value = event.oldPropertyValue
            // The raw old value is kept next to its rendered text, so a consumer can compare the
            // original value and not only the string.
            return listOf(NamedComparableValue(prototype.entity, getFieldValuePresentation(value), value))
        }

    override val addedPresentation: List<NamedValue<*>>
        get() {
            val value = event.newPropertyValue
            return listOf(NamedComparableValue(prototype.entity, getFieldValuePresentation(value), value))
        }

    override val triggeredRuleType: RuleType
        get() {
            val project = event.issue.toXd<XdIssue>().project
            // Spent-time fields route to time-tracking rules. Every other field counts as an
            // ordinary issue update.
            return if (timeTrackingProvider.isTimeTrackingSpentTime(project.entity, prototype.entity))
                RuleType.NOTIFY_ON_TIME_TRACKING
            else
                RuleType.NOTIFY_ON_ISSUE_UPDATE
        }
}
