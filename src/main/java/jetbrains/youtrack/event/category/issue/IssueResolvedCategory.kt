/*
 * Classifies changes to an issue's "resolved" member as the RESOLVED category. These events are
 * rendered by ResolvedDateEventRenderer and tied to the predefined resolved field from
 * ServiceLocator. Matching is inherited from IssueMemberEventCategory, so only events on that
 * member reach this category.
 */
package jetbrains.youtrack.event.category.issue

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventNotificationAdapter
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.event.adapter.IssueResolvedEventAdapter
import jetbrains.youtrack.event.category.PropertyCategory
import jetbrains.youtrack.event.category.RendererProvidingCategory
import jetbrains.youtrack.event.renderer.ResolvedDateEventRenderer
import org.springframework.stereotype.Service

@Service("issueResolvedCategory") class IssueResolvedCategory : RendererProvidingCategory("RESOLVED", ResolvedDateEventRenderer()), IssueMemberEventCategory, PropertyCategory {
    // only an event without a previous resolved date gets an adapter
    override fun createAdapter(e: Event): EventNotificationAdapter? = if (e.getOldPropertyValue() == null) IssueResolvedEventAdapter(e) else null
    override val acceptedMemberName = "resolved"
    override fun getField(event: Event): IField = ServiceLocator.getBean("predefinedFieldResolved") as IField
}
