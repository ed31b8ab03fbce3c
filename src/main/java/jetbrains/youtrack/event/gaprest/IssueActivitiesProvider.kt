package jetbrains.youtrack.event.gaprest

import jetbrains.youtrack.api.events.EventSelector

/**
 * Activities returned may be single ActivityItem values or ActivityItemGroup values; callers must
 * handle both.
 */
interface IssueActivitiesProvider {

    /**
     * Get issue activities
     *
     * @param selector [EventSelector] selecting the events
     * @param activityTypes Types of activities you want to get (comments, attachments etc).
     *
     * @return activities
     */
    fun getIssueActivities(selector: EventSelector, activityTypes: Set<String>? = null): Iterable<Activity>

    /**
     * Get distinct issue activities
     *
     * @param selector [EventSelector] selecting the events
     *
     * @return activities
     */
    fun getIssueActivitiesDistinct(selector: EventSelector): Iterable<Activity>
}
