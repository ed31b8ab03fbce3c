/*
 * Turns a resolution event into a notification stating when the issue was resolved, formatted in
 * the current user's locale and time zone. Unlike the creation adapter, the old and new values
 * come from the event's property change and are cast to Long, so the event must carry Long or null
 * values. Added and removed values stay empty, and the rule type targets resolve rules.
 */
package jetbrains.youtrack.event.adapter

import jetbrains.charisma.persistent.currentUser
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.core.dates.DateFormats
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.event.Localization

import org.joda.time.DateTime

class IssueResolvedEventAdapter(event: Event) : AbstractEventNotificationAdapter<Long>(event) {
    override val isMultiValue: Boolean = false

    override val triggeredRuleType: RuleType
        get() = RuleType.NOTIFY_ON_ISSUE_RESOLVE

    override val presentation: String
        get() {
            val formatter = DateFormats.getFormatter("humanDateTime").withLocale(currentUser.generalProfile.locale)
            // The resolution time is newValue, which is the event's new property value.
            return Localization.issueResolvedAt.invoke(formatter.print(DateTime(newValue, currentUser.generalProfile.timeZone)))
        }

    override val oldValue: Long?
        get() = event.oldPropertyValue as Long?

    override val newValue: Long?
        get() = event.newPropertyValue as Long?

    override val removedValues: Iterable<Long>?
        get() = null

    override val addedValues: Iterable<Long>?
        get() = null

    override val removedPresentation: List<NamedValue<*>>
        get() = emptyList()

    override val addedPresentation: List<NamedValue<*>>
        get() = emptyList()
}
