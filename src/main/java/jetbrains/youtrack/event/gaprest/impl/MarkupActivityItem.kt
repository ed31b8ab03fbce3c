package jetbrains.youtrack.event.gaprest.impl

import jetbrains.charisma.service.markupRenderFactory
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.category.custom.CustomFieldCategory
import jetbrains.youtrack.persistent.XdTextContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

open class MarkupActivityItem(_event: Event? = null, private val usesMarkdown: Boolean? = null) : ActivityItemImpl(_event) {

    open val markup: String?
        get() {
            val textContainer = event.target.toXd<XdEntity>() as XdTextContainer
            // An explicit constructor flag overrides the container's own markdown setting.
            val markdown = usesMarkdown ?: textContainer.usesMarkdown
            // Rendering has no JavaScript, uses the current user's profile settings, and is redone
            // on every read. A text custom field's change shows the field's new text, not the issue's.
            return markupRenderFactory.createBuilder()
                    .contextIssue(event.issue)
                    .markdown(markdown)
                    .noJs()
                    .useSettingFromCurrentUserProfile()
                    .render(if (event.category is CustomFieldCategory) event.newPropertyValue as String? else textContainer.markupText)
        }
}
