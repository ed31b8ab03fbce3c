/*
 * Classifies visibility changes on issues as the PERMITTED_GROUP category, tied to the predefined
 * "visible to" field from ServiceLocator. Targets are wrapped as issues, while wrapLink always
 * returns null, so this category never yields a wrapped linked entity. Each event's activity item
 * is chosen between the group and user visibility kinds.
 */
package jetbrains.youtrack.event.category.issue

import jetbrains.charisma.persistent.Issue
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.event.category.RendererProvidingCategory
import jetbrains.youtrack.event.category.VisibilityCategory
import jetbrains.youtrack.event.gaprest.impl.VisibilityActivityItem
import jetbrains.youtrack.event.gaprest.impl.VisibilityGroupActivityItem
import jetbrains.youtrack.event.gaprest.impl.VisibilityUserActivityItem
import jetbrains.youtrack.event.renderer.PermittedGroupEventRenderer
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.persistent.XdIssue
import org.springframework.stereotype.Service

@Service("permittedGroupCategory") class PermittedGroupCategory : RendererProvidingCategory("PERMITTED_GROUP", PermittedGroupEventRenderer()), VisibilityCategory {
    
    override fun getField(event: Event): IField = ServiceLocator.getBean("predefinedFieldVisibleTo") as IField
    override fun wrapTarget(target: Entity): Issue = XodusDatabase.wrap(Issue::class.java, target)
    override fun wrapLink(linkedEntity: Entity): Nothing? = null
    /**
     * Every event for which isGroup is false becomes a VisibilityUserActivityItem, not only events
     * known to concern users.
     */
    override fun createActivity(e: Event): VisibilityActivityItem = if (isGroup(e)) VisibilityGroupActivityItem(e) else VisibilityUserActivityItem(e)
    override fun getEntityType() = XdIssue.entityType
}
