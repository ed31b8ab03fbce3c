/*
 * Adapts an attachment event on an issue. The event target is the attachment, which is reported as
 * added for ADD events and as removed for REMOVE events, and the attachment name is its
 * presentation.
 */
package jetbrains.youtrack.event.adapter

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.persistent.XdEventType
import jetbrains.youtrack.persistent.XdIssueAttachment
import kotlinx.dnq.toXd

class AttachmentsEventAdapter(event: Event) :
        EntityAssociationEventAdapter<XdIssueAttachment>(event, XdIssueAttachment.Companion) {

    override val name: String
        get() {
            return TITLE
        }

    override val removedValues: Iterable<XdIssueAttachment>
        get() {
            // Any other event type gives empty lists from both this getter and addedValues.
            return if (event.type.toXd<XdEventType>() == XdEventType.REMOVE) wrap() else emptyList()
        }

    override val addedValues: Iterable<XdIssueAttachment>
        get() {
            return if (event.type.toXd<XdEventType>() == XdEventType.ADD)  wrap() else emptyList()
        }

    /**
     * The event carries one attachment as its target, so each change lists exactly one entity.
     */
    private fun wrap(): Iterable<XdIssueAttachment> {
        return listOf(event.target.toXd<XdIssueAttachment>())
    }

    override fun getEntityPresentation(entity: XdIssueAttachment): String? {
        return entity.name
    }

    companion object {

        val TITLE = "Attachment"
    }
}
