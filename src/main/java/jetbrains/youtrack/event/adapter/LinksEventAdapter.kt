/*
 * Presents issue-link changes by using the capitalized link role as the field name and each linked
 * issue's readable ID as its value.
 */
package jetbrains.youtrack.event.adapter

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.persistent.XdIssue

import org.apache.commons.lang.StringUtils

class LinksEventAdapter(event: Event, private val linkRole: String) : EntityAssociationEventAdapter<XdIssue>(event, XdIssue) {

    override val name: String?
        get() = StringUtils.capitalize(linkRole)

    override fun getEntityPresentation(entity: XdIssue): String? {
        return entity.idReadable
    }
}
