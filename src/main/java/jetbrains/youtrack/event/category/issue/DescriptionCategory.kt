/*
 * Classifies issue events on the "description" member as the DESCRIPTION category. Matching comes
 * from IssueMemberEventCategory through acceptedMemberName. Events are rendered by a text renderer
 * built with the predefined description field. That field bean is fetched from ServiceLocator once
 * when the category is constructed and again on every getField call.
 */
package jetbrains.youtrack.event.category.issue

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.event.adapter.PropertyEventAdapter
import jetbrains.youtrack.event.category.PropertyCategory
import jetbrains.youtrack.event.category.RendererProvidingCategory
import jetbrains.youtrack.event.gaprest.impl.MarkupActivityItem
import org.springframework.stereotype.Service

@Service("descriptionCategory") class DescriptionCategory : RendererProvidingCategory("DESCRIPTION", DescriptionTextEventRenderer(ServiceLocator.getBean("predefinedFieldDescription") as IField)), IssueMemberEventCategory, PropertyCategory {
    override val acceptedMemberName = "description"
    override fun getField(event: Event): IField = ServiceLocator.getBean("predefinedFieldDescription") as IField
    /**
     * The adapter's label is the field's presentation string, so building an adapter needs the
     * field bean to resolve.
     */
    override fun createAdapter(e: Event): PropertyEventAdapter = PropertyEventAdapter(e, getField(e).getPresentation())
    override fun createActivity(e: Event): MarkupActivityItem = MarkupActivityItem(e)
}
