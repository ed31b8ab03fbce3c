/*
 * Event category bean for changes to an issue's "tags" member, rendered by TagsEventRenderer. For
 * each event it builds a TagsEventAdapter and a TagsProxyEvent bound to this category, and it
 * wraps linked entities as IssueTag objects.
 */
package jetbrains.youtrack.event.category.issue

import jetbrains.charisma.persistent.issueFolders.IssueTag
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventNotificationAdapter
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.event.adapter.TagsEventAdapter
import jetbrains.youtrack.event.category.RendererProvidingCategory
import jetbrains.youtrack.event.renderer.TagsEventRenderer
import jetbrains.youtrack.event.security.TagsProxyEvent
import jetbrains.youtrack.gaprest.db.XodusDatabase

import org.springframework.stereotype.Service

@Service("tagsCategory")
class TagsCategory : RendererProvidingCategory("TAGS", TagsEventRenderer()), IssueMemberEventCategory {
    override fun createProxyEvent(e: Event): TagsProxyEvent = TagsProxyEvent(e, this)

    override val acceptedMemberName = "tags"

    override fun createAdapter(e: Event): EventNotificationAdapter? = TagsEventAdapter(e)

    /**
     * The lookup ignores the event, so every tags event maps to the same predefined field. A bean
     * of another type under that name makes the cast throw.
     */
    override fun getField(event: Event): IField = ServiceLocator.getBean("predefinedFieldTag") as IField

    override fun wrapLink(linkedEntity: Entity): IssueTag = XodusDatabase.wrap(IssueTag::class.java, linkedEntity)
}
