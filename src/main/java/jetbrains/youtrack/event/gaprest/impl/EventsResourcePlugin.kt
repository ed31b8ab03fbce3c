/*
 * Serves distinct issue activities under 'activitiesDistinct', filtered by category and an
 * optional time interval. invoke resolves the requested category ids (null means all) and maps
 * them to available categories. It then reads 'from' and 'till' as longs and rejects intervals
 * where from is not below till. Finally it builds an EventSelector and wraps the resulting list in
 * a SimpleResource.
 */
package jetbrains.youtrack.event.gaprest.impl

import javax.ws.rs.BadRequestException

import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.plugin.PluginResource
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.events.EventSelector
import jetbrains.youtrack.gaprest.filters.gapRequest
import org.springframework.stereotype.Service

@Service
open class EventsResourcePlugin : PluginResource<Issue> {

    override fun getPath(): String {
        return "activitiesDistinct"
    }

    override fun invoke(item: Issue): Any {
        val categoryIds = getRequestedCategoryIds()

        // Ids matching no available category are dropped silently; a null id set leaves categories
        // null for the selector.
        val categories = categoryIds?.let { ids ->
            {
                categorizer.availableCategories.filter { category: EventCategory ->
                    ids.contains(category.id)
                }.toSet()
            }
        }?.invoke()

        // Missing or non-numeric values become null, leaving that end of the interval open.
        val timeFrom = gapRequest?.getParameter(ACTIVITY_FROM_PARAM)?.toLongOrNull()
        val timeTill = gapRequest?.getParameter(ACTIVITY_TILL_PARAM)?.toLongOrNull()

        // For example, from=100 and till=100 is rejected, since the half-open interval would be
        // empty.
        if (timeFrom != null && timeTill != null && timeFrom >= timeTill) {
            throw BadRequestException("Incorrect [from=$timeFrom, till=$timeTill) interval; 'from' is bigger or equal to the `till`")
        }

        val selector = EventSelector(item.entity, categories, timeFrom, timeTill)

        return SimpleResource(issueActivitiesProvider.getIssueActivitiesDistinct(selector).toList())
    }

    /**
     * Throws BadRequest when the parameter is absent. A single value '*' yields null, and a single
     * 'a,b' yields {a, b}. Several values are returned as given, without splitting.
     */
    private fun getRequestedCategoryIds(): Set<String>? {
        val requested = getRequestedParams(ACTIVITY_CATEGORIES_PARAM)
                ?: throw BadRequestException("No requested categories specified as a filter parameter")
        return requested.let { cat ->
            when (cat.size) {
                1 -> {
                    val first = cat.first()
                    when (first) {
                        ACTIVITY_CATEGORIES_WILDCARD -> null
                        else -> first.split(ACTIVITY_CATEGORIES_DELIMITER).toSet()
                    }
                }
                else -> cat
            }
        }
    }

    companion object {
        @JvmField
        val ACTIVITY_CATEGORIES_PARAM = "categories"
        @JvmField
        val ACTIVITY_CATEGORIES_WILDCARD = "*"
        @JvmField
        val ACTIVITY_CATEGORIES_DELIMITER = ","
        const val ACTIVITY_FROM_PARAM = "from"
        const val ACTIVITY_TILL_PARAM = "till"
    }

}
