/*
 * Serves issue history events rebuilt in memory by the event rollback service, which returns them
 * newest first; direct order is that list reversed. Events whose category is in the injected
 * excluded set are dropped, and when the selector names categories only those are kept. Ordinal
 * 300 breaks timestamp ties against other sources when SourceMergeIterator merges them.
 */
package jetbrains.youtrack.event.source

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.events.EventSelector
import jetbrains.youtrack.api.events.EventSource
import jetbrains.youtrack.event.category.AddEntityCategory
import jetbrains.youtrack.event.gaprest.impl.categorizer
import jetbrains.youtrack.event.rollback.EventRollbackService
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
public class IssueModifyEventSource : EventSource {

    override fun getOrdinal(): Int = 300

    override fun getType(): String = TYPE

    /**
     * Optional injection; if no bean is wired, the empty default excludes nothing.
     */
    @Autowired(required = false)
    private var defaultExcludedCategories : Set<AddEntityCategory> = setOf()

    override fun matchCategories(selector: EventSelector): Boolean {
        // Null categories match; otherwise it matches only if some requested category is not
        // excluded, e.g. requesting only {A} with A excluded leaves an empty set and gives false.
        return selector.categories?.minus(defaultExcludedCategories)?.isNotEmpty() ?: true
    }

    override fun getDirectEvents(selector: EventSelector): Iterable<Event> {
        // Reverses the newest-first reconstruction into oldest-first order.
        return getReverseEvents(selector).reversed()
    }

    override fun getReverseEvents(selector: EventSelector): Iterable<Event> {
        // The service bean is looked up on every call.
        val inMemoryEvents = (ServiceLocator.getBean("eventRollbackService") as EventRollbackService).reconstructInMemoryReversedEvents(selector)
        return filter(inMemoryEvents, selector.categories)
    }

    override fun getCategories(): List<EventCategory> {
        // Advertises every categorizer category except the excluded ones.
        return categorizer.availableCategories.filter{ !defaultExcludedCategories.contains(it) }
    }

    // Drops events of the default excluded categories and, if given, keeps only the requested categories
    private fun filter(events: Iterable<Event>, customIncludedCategories: Set<EventCategory?>?):Iterable<Event> {
        return if (customIncludedCategories == null) {
            events.filter{ !defaultExcludedCategories.contains(it.category) }
        } else {
            // An event must be both not excluded and explicitly requested.
            events.filter{
                val category = it.category
                !defaultExcludedCategories.contains(category) &&
                        customIncludedCategories.contains(category)
            }
        }
    }

    companion object {

        public const val TYPE: String = "IssueHistory"

    }

}
