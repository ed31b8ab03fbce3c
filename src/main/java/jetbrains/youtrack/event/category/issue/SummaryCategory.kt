/*
 * Event category bean for edits to an issue's "summary" member, rendered as plain text labelled
 * "Summary" and marked as a property category. Its adapter is labelled with the presentation of
 * the predefined summary field.
 */
package jetbrains.youtrack.event.category.issue

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventNotificationAdapter
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.event.adapter.PropertyEventAdapter
import jetbrains.youtrack.event.category.PropertyCategory
import jetbrains.youtrack.event.category.RendererProvidingCategory
import jetbrains.youtrack.event.renderer.TextEventRenderer

import org.springframework.stereotype.Service

@Service("summaryCategory")
class SummaryCategory : RendererProvidingCategory("SUMMARY", TextEventRenderer("Summary")), IssueMemberEventCategory, PropertyCategory {
    override val acceptedMemberName: String
        get() = "summary"

    override fun createAdapter(e: Event): EventNotificationAdapter? {
        // The label comes through getField, so it follows the field bean's presentation rather
        // than a fixed string, and the lookup runs for each adapter created.
        return PropertyEventAdapter(e, getField(e).presentation)
    }

    override fun getField(event: Event): IField {
        return ServiceLocator.getBean("predefinedFieldSummary") as IField
    }
}
