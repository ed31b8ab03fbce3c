/*
 * Yields at most one event per issue: a creation event for the selector's issue, returned only
 * when the selector's categories allow the issue-created category and the issue's creation time
 * falls in the selector's time window. Direct and reverse queries return the same list, since a
 * single event needs no ordering.
 */
package jetbrains.youtrack.event.source

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.events.EventSelector
import jetbrains.youtrack.api.events.EventSource
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.toXd
import org.springframework.stereotype.Service

@Service
public class IssueAddEventSource : EventSource {

    override fun getOrdinal(): Int = 0

    override fun getType(): String = TYPE

    /**
     * Looked up by bean name on every access rather than cached.
     */
    private val category: EventCategory
            get() = ServiceLocator.getBean("issueCreatedCategory") as EventCategory

    override fun getCategories(): List<EventCategory> = listOf(category)

    override fun matchCategories(selector: EventSelector): Boolean {
        val categories = selector.categories;
        // A null category set means no category filter, so it matches.
        return categories?.contains(category) ?: true
    }

    override fun getDirectEvents(selector: EventSelector): Iterable<Event> {
        val matchCategories = matchCategories(selector)
        val issue = selector.issue.toXd<XdIssue>()
        val timestamp = issue.created
        // The from bound is inclusive and till is exclusive, and a missing bound is open; e.g.
        // from=100, till=200 matches created=100 but not created=200.
        val matchTimestamp = (selector.from?.let { it <= timestamp } ?: true) && (selector.till?.let { timestamp < it } ?: true)
        return if (matchCategories && matchTimestamp)
            listOf<Event>(IssueAddEvent(issue))
        else
            listOf<Event>()
    }

    /**
     * With zero or one event, reverse order equals direct order.
     */
    override fun getReverseEvents(selector: EventSelector): Iterable<Event> {
        return getDirectEvents(selector)
    }

    companion object {
        public const val TYPE: String = "Issue"
    }
}
