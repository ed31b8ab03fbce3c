/*
 * Handles events about custom field changes on issues, where the event's member name identifies
 * the custom field prototype. Three lookups by that name give any prototype, a live prototype or a
 * removed prototype. Different steps need different lookups: rendering works with any prototype,
 * while adapters and markup activities need a live one. Field resolution tries the live prototype
 * and then falls back to the removed one. When a required prototype is missing, the event is
 * logged as corrupted and skipped with null.
 */
package jetbrains.youtrack.event.category.custom

import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdRemovedCustomFieldPrototype
import jetbrains.charisma.customfields.simple.common.textFieldType
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl
import jetbrains.charisma.persistence.customfields.RemovedCustomFieldPrototypeImpl
import jetbrains.charisma.persistent.Issue
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventNotificationAdapter
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.event.adapter.MultiValueCustomFieldEventAdapter
import jetbrains.youtrack.event.adapter.SimpleCustomFieldEventAdapter
import jetbrains.youtrack.event.adapter.SingleValueCustomFieldEventAdapter
import jetbrains.youtrack.event.category.RendererProvidingCategory
import jetbrains.youtrack.event.category.issue.IssueEventCategory
import jetbrains.youtrack.event.gaprest.ActivityItem
import jetbrains.youtrack.event.gaprest.impl.ActivityItemImpl
import jetbrains.youtrack.event.gaprest.impl.MarkupActivityItem
import jetbrains.youtrack.event.renderer.CategorizedEventRenderer
import jetbrains.youtrack.event.renderer.CustomFieldChangeRenderer
import jetbrains.youtrack.event.rollback.DebugInfoMethods
import jetbrains.youtrack.event.security.CustomFieldProxyEvent

import kotlinx.dnq.toXd

import mu.KLogging

import org.springframework.stereotype.Service

@Service("customFieldCategory")
class CustomFieldCategory : RendererProvidingCategory("CUSTOM_FIELD", CustomFieldChangeRenderer()), IssueEventCategory {

    companion object : KLogging()

    /**
     * Broadest lookup, over the abstract prototype type, used where a removed prototype is still
     * acceptable.
     */
    private fun extractAnyPrototype(e: Event): Entity? {
        return AbstractCustomFieldPrototypeImpl.findById(e.memberName)
    }

    private fun extractActualPrototype(e: Event): Entity? {
        return CustomFieldPrototypeImpl.findById(e.memberName)
    }


    private fun extractRemovedPrototype(e: Event): Entity? {
        return RemovedCustomFieldPrototypeImpl.findById(e.memberName)
    }

    /**
     * Because this check uses the broad lookup, events for removed fields still render. Only an
     * event whose prototype cannot be found at all is logged and gets no renderer.
     */
    override fun getRenderer(e: Event): CategorizedEventRenderer? {
        val xdPrototype = extractAnyPrototype(e)
        if (xdPrototype == null) {
            logger.warn("Skip corrupted event ${DebugInfoMethods.toDebugString(e)}, event refers to the null prototype")
            return null
        }
        return super.getRenderer(e)
    }

    /**
     * A removed prototype does not count here: such events get a renderer but no notification
     * adapter.
     */
    override fun createAdapter(e: Event): EventNotificationAdapter? {
        val xdPrototype = extractActualPrototype(e)?.toXd<XdCustomFieldPrototype>()
        if (xdPrototype == null) {
            logger.warn("Skip corrupted event ${DebugInfoMethods.toDebugString(e)}, event refers to the null prototype")
            return null
        }
        // Property changes take the simple adapter whatever the field type. Only link changes are
        // split into multi-value and single-value adapters, based on the prototype type.
        if (e.isPropertyChange) {
            return SimpleCustomFieldEventAdapter(e, xdPrototype)
        } else if (xdPrototype.type.isMultiValue) {
            return MultiValueCustomFieldEventAdapter(e, xdPrototype)
        } else {
            return SingleValueCustomFieldEventAdapter(e, xdPrototype)
        }
    }

    override fun createProxyEvent(e: Event): Event {
        return CustomFieldProxyEvent(e, this)
    }

    /**
     * The issue-category check runs first. A null member name, or one without the prefix, is
     * rejected even for issue events.
     */
    override fun match(e: Event): Boolean {
        if (!super<IssueEventCategory>.match(e)) {
            return false
        }

        // custom field events carry a prefixed member name
        val name = e.memberName
        return name != null && name.startsWith("__CUSTOM_FIELD__")
    }

    /**
     * The live prototype wins, and its type supplies the filter field. With no live prototype, a
     * removed one is wrapped in RemovedCustomField. With neither, the result is null.
     */
    override fun getField(event: Event): IField? {
        extractActualPrototype(event)?.let {
            return it.toXd<XdCustomFieldPrototype>().type.getFilterField(it)
        }
        extractRemovedPrototype(event)?.let {
            return RemovedCustomField(it.toXd<XdRemovedCustomFieldPrototype>())
        }
        return null
    }

    /**
     * Users and groups get their own wrappers; every other linked entity type is wrapped as a
     * bundle element.
     */
    override fun wrapLink(linkedEntity: Entity): Any? {
        return wrapLinkedEntity(linkedEntity)
    }

    /**
     * The qualifier selects the IssueEventCategory implementation, so targets come back as Issue.
     */
    override fun wrapTarget(target: Entity): Issue {
        return super<IssueEventCategory>.wrapTarget(target)
    }


    /**
     * Only live prototypes are looked up, so a removed text field, or a missing prototype, yields
     * a plain ActivityItemImpl. A live text field yields a markup item.
     */
    override fun createActivity(e: Event): ActivityItem {
        val type = extractActualPrototype(e)?.toXd<XdAbstractCustomFieldPrototype>()?.type
        return if (type == textFieldType) {
            MarkupActivityItem(e, true)
        } else {
            ActivityItemImpl(e)
        }
    }
}
