/*
 * Wraps a project event so that its links keep only the projects whose folder the current user may
 * READ. Each entity is converted to an XdProject and its MPS type is cast to ProjectImpl for the
 * check. The filter builds a new list on every call.
 */
package jetbrains.youtrack.event.security

import jetbrains.charisma.persistent.currentUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.core.persistent.ProjectImpl
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.toXd

class ProjectProxyEvent(event: Event, category: EventCategory) : AssociationProxyEvent<Entity>(event, category) {
    override fun filterVisibleLinks(projects: Iterable<Entity>) =
            projects.filter { (XdProject.getMpsType(it.toXd()) as ProjectImpl).isFolderAccessible(Operation.READ, currentUser.get(), it) }
}
