/*
 * Serves an issue's activities under the 'activities' path. invoke looks up the provider bean by
 * name, filters by the requested activity types and wraps the resulting list in a SimpleResource.
 */
package jetbrains.youtrack.event.gaprest.impl

import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.plugin.PluginResource
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.EventSelector
import jetbrains.youtrack.event.gaprest.IssueActivitiesProvider
import org.springframework.stereotype.Service

@Service
open class EventMergesResourcePlugin : PluginResource<Issue> {

    override fun getPath(): String {
        return "activities"
    }

    public override fun invoke(item: Issue): Any {
        // The provider is fetched from the service locator on every call rather than injected.
        val issueActivitiesProvider = ServiceLocator.getBean("issueActivitiesProvider") as IssueActivitiesProvider
        return SimpleResource(issueActivitiesProvider.getIssueActivities(EventSelector(item.entity), getRequestedParams(Issue.ACTIVITY_TYPES_PARAM)).toList())
    }
}
