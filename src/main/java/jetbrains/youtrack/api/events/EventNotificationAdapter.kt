package jetbrains.youtrack.api.events

import jetbrains.youtrack.core.watchFolder.RuleType

/** An event as a notification mail describes it. */
interface EventNotificationAdapter {
    /**
     * The event this adapter describes in the mail.
     */
    val event: Event

    /** Name of the event's category. */
    fun getCategory(): String

    /** One line, e.g. "Priority: Normal→Major". */
    val presentation: String

    /** The notification rule the change triggers. */
    val triggeredRuleType: RuleType
}
