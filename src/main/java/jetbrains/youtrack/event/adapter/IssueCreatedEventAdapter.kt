/*
 * Turns an issue-creation event into a notification whose only content is a localized "created at"
 * line. The timestamp is read from the persistent issue, not from the event, and is formatted in
 * the current user's locale and time zone. Old, new, added and removed values are all null or
 * empty. The rule type sends it to new-issue notification rules.
 */
package jetbrains.youtrack.event.adapter

import jetbrains.charisma.persistent.currentUser
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.core.dates.DateFormats
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.event.Localization
import jetbrains.youtrack.persistent.XdIssue

import kotlinx.dnq.toXd

import org.joda.time.DateTime

class IssueCreatedEventAdapter(event: Event) : AbstractEventNotificationAdapter<Long>(event) {
    override val isMultiValue: Boolean = false

    override val presentation: String
        get() {
            val created = event.target.toXd<XdIssue>().created
            val formatter = DateFormats.getFormatter("humanDateTime").withLocale(currentUser.generalProfile.locale)
            // The same creation time yields different text for users with different profile time
            // zones or locales.
            return Localization.issueCreatedAt.invoke(formatter.print(DateTime(created, currentUser.generalProfile.timeZone)))
        }

    override val oldValue: Long?
        get() = null

    override val newValue: Long?
        get() = null

    override val removedValues: Iterable<Long>?
        get() = null

    override val addedValues: Iterable<Long>?
        get() = null

    override val removedPresentation: List<NamedValue<*>>
        get() = emptyList()

    override val addedPresentation: List<NamedValue<*>>
        get() = emptyList()

    override val triggeredRuleType: RuleType
        get() = RuleType.NOTIFY_ON_NEW_ISSUE
}
