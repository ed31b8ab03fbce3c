/*
 * Presents a change of project as "Project: old→new", showing each project by its name, or null
 * when it is absent.
 */
package jetbrains.youtrack.event.adapter

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.persistent.XdProject

class ProjectEventAdapter(event: Event) : SingleAssociationEventAdapter<XdProject>(event, XdProject) {

    override val name: String
        get() = TITLE

    override fun getValuePresentation(value: XdProject?): String? {
        return value?.name
    }

    companion object {

        private val TITLE = "Project"
    }
}
