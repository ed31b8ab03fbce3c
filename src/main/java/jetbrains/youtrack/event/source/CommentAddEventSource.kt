/*
 * Supplies the comment-added events of one issue. Each query first checks that the selector's
 * categories allow the comments category. It then reads the issue's comments, narrowed by a
 * timestamp range on the created property when the selector gives one, and wraps each comment in a
 * CommentAddEvent. Reverse order reuses the direct query and reverses its result.
 */
package jetbrains.youtrack.event.source

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.events.EventSelector
import jetbrains.youtrack.api.events.EventSource
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.toXd
import kotlinx.dnq.query.query
import kotlinx.dnq.query.asSequence
import org.springframework.stereotype.Service

@Service
class CommentAddEventSource : EventSource {
    companion object {
        @JvmField
        val TYPE: String = "IssueComments"
    }

    override fun getType(): String = TYPE
    override fun getOrdinal(): Int = 100

    private val category: EventCategory
        get() {
            return ServiceLocator.getBean("commentsCategory") as EventCategory
        }

    override fun getCategories(): List<EventCategory> {
        return listOf(category)
    }

    override fun matchCategories(selector: EventSelector): Boolean =
            selector.categories?.contains(category) ?: true

    override fun getDirectEvents(selector: EventSelector): Iterable<Event> {
        if (!matchCategories(selector)) return emptyList()

        val xdIssue = selector.issue.toXd<XdIssue>()
        val rangeNode = selector.createTimestampRangeNode("created")
        // The sequence is lazy, so comments are mapped to events only as the returned Iterable is
        // walked.
        return (if (rangeNode == null) xdIssue.comments else xdIssue.comments.query(rangeNode)).asSequence().map { CommentAddEvent(it, xdIssue) }.asIterable()
    }

    override fun getReverseEvents(selector: EventSelector): Iterable<Event> {
        // reversed() copies every direct event into a list before the first one is returned.
        return getDirectEvents(selector).reversed()
    }
}
