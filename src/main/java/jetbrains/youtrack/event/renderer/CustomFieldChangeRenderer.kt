/*
 * Renders a custom-field change event as HTML. The title is the field's presentation, and the body
 * holds each changed value, wrapped in a change-item div when it is not empty. title, body and
 * guard each look up the field prototype by the event's member name, using an empty id when the
 * name is null. guard first applies the base guard. It then rejects events whose field cannot be
 * found, logging a warning, and events whose old and new values compare equal.
 */
package jetbrains.youtrack.event.renderer

import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.category.getPresentation
import jetbrains.youtrack.event.category.handleChanges
import mu.KLoggable
import mu.KLogger

class CustomFieldChangeRenderer : TitleBodyEventRenderer() {
    companion object : KLoggable {
        override val logger: KLogger = logger()
    }

    /**
     * An empty result from the base render stays empty, so no empty wrapper div is produced.
     */
    override fun render(e: Event) = super.render(e).let {
        if (it.isNotEmpty()) """<div class="change-item">$it</div>""" else it
    }

    override fun title(e: Event): String? {
        return XdAbstractCustomFieldPrototype.findPrototypeById(e.memberName ?: "")?.presentation
    }

    override fun body(e: Event): String? {
        val sb = StringBuilder()
        var firstOne = true
        val prototypeById = XdAbstractCustomFieldPrototype.findPrototypeById(e.memberName ?: "")
        if (prototypeById != null) {
            e.handleChanges(prototypeById) { displayValue, diff, multiValue ->
                val presentation = getPresentation(e, prototypeById, displayValue)
                // Only multi-value fields get a class, chosen by the sign of diff: -1 gives
                // REMOVED, 2 gives ADDED and 0 gives UNCHANGED; single-value fields get an empty
                // class.
                val cssClass = if (multiValue) if (diff < 0) REMOVED else if (diff > 0) ADDED else UNCHANGED else ""
                // appendBuilder's return value carries the first-item flag into the next callback
                // invocation.
                firstOne = appendBuilder(sb, cssClass, presentation, firstOne, multiValue)

            }
            return sb.toString()
        }
        // A null body comes only from an unknown field id.
        return null
    }

    override fun guard(e: Event): Boolean {
        val ruled = super.guard(e)
        if (!ruled) return ruled

        val prototype = XdAbstractCustomFieldPrototype.findPrototypeById(e.memberName ?: "")
        if (prototype == null) {
            logger.warn("No field with id ${e.memberName}")
            return false
        }
        val type = prototype.type

        // Only events whose old and new presentations differ are rendered
        val oldValue: Any?
        val newValue: Any?
        if (type.isMultiValue) {
            // Multi-value fields compare the joined presentations of removed and added links, so
            // removing "A" and adding "A" gives equal strings and the event is skipped.
            oldValue = e.removedLinks.joinToString { getPresentation(prototype, it, NULL_VALUE_STUB) }
            newValue = e.addedLinks.joinToString { getPresentation(prototype, it, NULL_VALUE_STUB) }

        } else when (type) {
            is SimpleCustomFieldType -> {
                // Simple fields compare raw property values with equals, not their presentations.
                oldValue = e.oldPropertyValue
                newValue = e.newPropertyValue
            }
            else -> {
                // Other single-value fields compare only the first removed link with the first
                // added link.
                oldValue = getPresentation(prototype, e.removedLinks.firstOrNull(), NULL_VALUE_STUB)
                newValue = getPresentation(prototype, e.addedLinks.firstOrNull(), NULL_VALUE_STUB)
            }
        }
        return oldValue != newValue
    }

}
