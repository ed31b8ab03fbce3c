/*
 * Presents changes to an issue's tag associations, showing each tag by its name under the field
 * title "Tags".
 */
package jetbrains.youtrack.event.adapter

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.persistent.XdIssueTag

class TagsEventAdapter(event: Event) : EntityAssociationEventAdapter<XdIssueTag>(event, XdIssueTag.Companion) {

    override fun getEntityPresentation(entity: XdIssueTag): String? {
        // The return type is nullable, so a tag's name is passed on as it is.
        return entity.name
    }

    override val name: String get() {
        return TITLE
    }

    companion object {
        private val TITLE = "Tags"
    }
}
