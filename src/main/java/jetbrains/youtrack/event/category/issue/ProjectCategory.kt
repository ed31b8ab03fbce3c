/*
 * Event category bean for changes to an issue's "project" member, giving the base class its
 * "PROJECT" key and a ProjectEventRenderer. Each override builds a new project-specific helper
 * from the incoming Event, so the class keeps no per-event state.
 */
package jetbrains.youtrack.event.category.issue

import jetbrains.charisma.persistent.Project
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.event.adapter.ProjectEventAdapter
import jetbrains.youtrack.event.category.RendererProvidingCategory
import jetbrains.youtrack.event.gaprest.impl.ProjectActivityItem
import jetbrains.youtrack.event.renderer.ProjectEventRenderer
import jetbrains.youtrack.event.security.ProjectProxyEvent
import jetbrains.youtrack.gaprest.db.XodusDatabase

import org.springframework.stereotype.Service

@Service("projectCategory")
class ProjectCategory : RendererProvidingCategory("PROJECT", ProjectEventRenderer()), IssueMemberEventCategory {
    override val acceptedMemberName = "project"

    override fun createAdapter(e: Event) = ProjectEventAdapter(e)

    /**
     * The field is looked up in the Spring context by bean name on every call, and the event is
     * never consulted. A bean of another type under that name makes the cast throw.
     */
    override fun getField(event: Event): IField = ServiceLocator.getBean("predefinedFieldProject") as IField

    override fun wrapLink(linkedEntity: Entity): Project = XodusDatabase.wrap(Project::class.java, linkedEntity)

    override fun createProxyEvent(e: Event): ProjectProxyEvent = ProjectProxyEvent(e, this)

    override fun createActivity(e: Event) = ProjectActivityItem(e)
}
