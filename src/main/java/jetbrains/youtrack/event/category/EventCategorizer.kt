/*
 * Spring service that picks an event's category. The injected categories are tried in list order,
 * and the first one that matches wins, with DefaultCategory as the fallback.
 */
package jetbrains.youtrack.event.category

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("eventCategorizer")
class EventCategorizer : IEventCategorizer {

    @Autowired
    lateinit var categories: List<EventCategory>

    val defaultCategory: EventCategory = DefaultCategory()

    override fun getCategory(event: Event): EventCategory {
        // If two categories match, the one earlier in the injected list is chosen.
        return categories.firstOrNull { it.match(event) } ?: defaultCategory
    }

    override fun getAvailableCategories(): List<EventCategory> {
        // Returns a new list with the default category last, leaving the injected list unchanged.
        return categories.toMutableList().apply { add(defaultCategory) }
    }
}
