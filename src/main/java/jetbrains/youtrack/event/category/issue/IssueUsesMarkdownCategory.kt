/*
 * Classifies changes to an issue's "usesMarkdown" member as the ISSUE_USES_MARKDOWN category and
 * turns each one into a markup activity item carrying the new flag.
 */
package jetbrains.youtrack.event.category.issue

import jetbrains.youtrack.api.events.AbstractEventCategory
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.category.PropertyCategory
import jetbrains.youtrack.event.gaprest.impl.MarkupActivityItem
import org.springframework.stereotype.Service

@Service public class IssueUsesMarkdownCategory : AbstractEventCategory("ISSUE_USES_MARKDOWN"), IssueMemberEventCategory, PropertyCategory {
    /**
     * A null or non-Boolean new property value makes this cast throw.
     */
    override fun createActivity(e: Event): MarkupActivityItem = MarkupActivityItem(e, e.getNewPropertyValue() as Boolean)
    override val acceptedMemberName = "usesMarkdown"
}
