/*
 * Turns events from the merge source into issue activities, either as groups of merged events or
 * as one activity per event. Both beans are fetched from ServiceLocator on each property read.
 * Every filter and map step is lazy, so no event is read until the result is iterated.
 */
package jetbrains.youtrack.event.gaprest.impl

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventSelector
import jetbrains.youtrack.event.category.EventCategorizer
import jetbrains.youtrack.event.gaprest.Activity
import jetbrains.youtrack.event.gaprest.ActivityItem
import jetbrains.youtrack.event.gaprest.IssueActivitiesProvider
import jetbrains.youtrack.event.source.EventMergeSource
import org.springframework.stereotype.Service

@Service("issueActivitiesProvider")
open class IssueActivitiesProviderImpl : IssueActivitiesProvider {

    private val source get() = ServiceLocator.getBean("eventMergeSource") as EventMergeSource
    private val categorizer get() = ServiceLocator.getBean("eventCategorizer") as EventCategorizer

    override fun getIssueActivities(selector: EventSelector, activityTypes: Set<String>?): Iterable<Activity> {
        // Read once, so that every merge's visibility check compares against the same default
        // category.
        val defaultCategory = categorizer.defaultCategory
        return source.getDirectEventMerges(selector, activityTypes)
                .filterLazy { it.isVisible { event -> event.category != defaultCategory } }
                .mapLazy { ActivityItemGroupImpl(it, selector.issue) }
    }

    override fun getIssueActivitiesDistinct(selector: EventSelector): Iterable<Activity> =
            source.getDirectEvents(selector)
                    .mapLazy { it.category.createProxyEvent(it) }
                    .filterLazy { it.isVisible }
                    .mapLazy { wrapEvent(it) }

    fun wrapEvent(event: Event): Activity {
        // A null result from the category falls back to a plain ActivityItemImpl.
        return event.category.createActivity(event) as ActivityItem?
                ?: ActivityItemImpl(event)
    }
}
