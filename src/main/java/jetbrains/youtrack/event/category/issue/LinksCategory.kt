/*
 * Classifies issue events on link members as the LINKS category. An event matches when the
 * issue-level match holds and its member name is a valid link name. The role name found by
 * LinksCategoryUtil then drives both the adapter and the filter field, so an event with no role
 * gets neither and both calls return null. Linked entities are wrapped as issues, and proxy events
 * are LinksProxyEvent instances bound to this category.
 */
package jetbrains.youtrack.event.category.issue

import jetbrains.charisma.links.findLinkFilterField
import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl
import jetbrains.charisma.persistent.Issue
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventNotificationAdapter
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.event.adapter.LinksEventAdapter
import jetbrains.youtrack.event.category.LinksCategoryUtil
import jetbrains.youtrack.event.category.RendererProvidingCategory
import jetbrains.youtrack.event.renderer.LinksEventRenderer
import jetbrains.youtrack.event.security.LinksProxyEvent
import jetbrains.youtrack.gaprest.db.XodusDatabase
import org.springframework.stereotype.Service

@Service("linksCategory") class LinksCategory : RendererProvidingCategory("LINKS", LinksEventRenderer()), IssueEventCategory {
    override fun createAdapter(e: Event): EventNotificationAdapter? {
        val sourceRole = LinksCategoryUtil.findRoleName(e) ?: return null
        return LinksEventAdapter(e, sourceRole)
    }

    /**
     * A null member name fails the match without reaching isValidLinkName.
     */
    override fun match(e: Event): Boolean = super<IssueEventCategory>.match(e) && e.getMemberName().let {
        it != null && IssueLinkPrototypeImpl.isValidLinkName(it)
    }

    override fun createProxyEvent(e: Event): LinksProxyEvent = LinksProxyEvent(e, this)
    override fun wrapLink(linkedEntity: Entity): Issue = XodusDatabase.wrap(Issue::class.java, linkedEntity)
    override fun getField(event: Event): IField? = LinksCategoryUtil.findRoleName(event)?.let { findLinkFilterField(it) }
}
