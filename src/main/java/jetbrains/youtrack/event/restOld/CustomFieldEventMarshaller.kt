/*
 * Turns a custom-field event into a record of removed and added values, in a current form and a
 * compatibility form. Both marshallers look up the field prototype by the event's member name and
 * return null if none exists. Otherwise handleChanges feeds each changed value, with its change
 * type, into a removed or an added list. marshall builds each entry through the field type's bean
 * creator or falls back to the text presentation, and ties the lists to the prototype entity;
 * marshallCompat always uses text and labels the lists with the prototype's presentation.
 */
package jetbrains.youtrack.event.restOld

import javax.annotation.PostConstruct

import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.mps.internal.collections.runtime.backports.LinkedList
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.category.getPresentation
import jetbrains.youtrack.event.category.handleChanges
import jetbrains.youtrack.event.category.custom.customFieldCategory
import jetbrains.youtrack.event.rest.AbstractEventMarshaller
import jetbrains.youtrack.event.rest.Change
import jetbrains.youtrack.event.rest.ChangeField
import jetbrains.youtrack.event.rest.CompatibleField
import jetbrains.youtrack.event.rest.CustomFieldChange
import jetbrains.youtrack.event.rollback.DebugInfoMethods

import mu.KLoggable
import mu.KLogger

import org.springframework.stereotype.Component

@Component
class CustomFieldEventMarshaller : AbstractEventMarshaller() {
    @PostConstruct
    fun init() {
        // Runs once after the container builds the bean, so the inherited category is set before
        // any marshalling.
        category = customFieldCategory
    }

    override fun marshall(e: Event): Change? {
        val prototype = XdAbstractCustomFieldPrototype.findPrototypeById(e.memberName ?: "")
        if (prototype == null) return null
        val beanCreator = prototype.type.beanCreator

        val added = LinkedList<Any?>()
        val removed = LinkedList<Any?>()

        e.handleChanges(prototype, { value, changeType, position ->
            // the field type's bean creator is preferred over the plain text presentation
            val presentation = if (beanCreator == null) getPresentation(e, prototype, value) else beanCreator.invoke(value)
            // A negative change type marks a removed value; zero or a positive value counts as
            // added.
            if (changeType < 0) {
                removed.add(presentation)
            } else {
                added.add(presentation)
            }
        })

        return CustomFieldChange(e, prototype.entity, removed, added)
    }

    override fun marshallCompat(e: Event): CompatibleField? {
        val prototype = XdAbstractCustomFieldPrototype.findPrototypeById(e.memberName ?: "")
        if (prototype == null) {
            // Unlike marshall, which returns null without a trace, a missing prototype here is
            // logged along with the event's debug string.
            logger.error("Skip marshalling of corrupted custom field event " + DebugInfoMethods.toDebugString(e) + " , event refers to the null prototype")
            return null
        }

        val added = LinkedList<String>()
        val removed = LinkedList<String>()

        e.handleChanges(prototype, { value, changeType, position ->
            if (changeType < 0) {
                removed.add(getPresentation(e, prototype, value));
            } else {
                added.add(getPresentation(e, prototype, value));
            }
        })

        return ChangeField(prototype.presentation, removed, added)
    }

    companion object : KLoggable {
        override val logger: KLogger = logger()
    }
}
