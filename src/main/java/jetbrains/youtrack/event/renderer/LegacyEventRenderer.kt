/*
 * Renders legacy custom-field change events. The title, the null-value text and whether the field
 * is multiple all come from the renderer's category. That category is cast to
 * LegacyCustomFieldCategory in every method, so any other category type throws ClassCastException.
 * body writes the removed values before the added ones. guard drops events whose old and new value
 * strings match.
 */
package jetbrains.youtrack.event.renderer

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.category.legacy.LegacyCustomFieldCategory

open class LegacyEventRenderer : TitleBodyEventRenderer() {
    override fun title(e: Event): String {
        return (category as LegacyCustomFieldCategory).getTitle()
    }

    override fun body(e: Event): String {
        val builder = StringBuilder()
        val cat = category as LegacyCustomFieldCategory
        val nullVal = cat.nullValuePresentation

        if (cat.isMultiple) {
            // Removed values are written before added values, each list with its own style.
            createMultipleValuePresentation(e.removedLinks, builder, REMOVED, cat, nullVal)
            createMultipleValuePresentation(e.addedLinks, builder, ADDED, cat, nullVal)

        } else {
            // In the single-value case the old value is passed as first and the new value as not
            // first, with no class on either.
            appendBuilder(builder, "", cat.getVal(e.removedLinks.firstOrNull(), nullVal), true, false)
            appendBuilder(builder, "", cat.getVal(e.addedLinks.firstOrNull(), nullVal), false, false)
        }

        return builder.toString()
    }

    private fun createMultipleValuePresentation(entities : Iterable<Entity>,
                                                builder: StringBuilder, style : String, cat : LegacyCustomFieldCategory, nullVal: String) {
        // The first flag is reset for each list, so the added list also starts with first set to
        // true.
        var first = true
        for (entity in entities) {
            val presentation = cat.getVal(entity, nullVal)
            // cat.isMultiple is always true here, because this method is only called from the
            // multiple branch of body.
            appendBuilder(builder, style, presentation, first, cat.isMultiple)
            first = false
        }
    }


    override fun guard(e: Event): Boolean {
        if (!super.guard(e)) return false

        val cat = category as LegacyCustomFieldCategory

        val oldValue: String
        val newValue: String
        if (cat.isMultiple) {
            // The comparison uses NULL_VALUE_STUB rather than the category's null presentation.
            oldValue = e.removedLinks.joinToString { cat.getVal(it, NULL_VALUE_STUB) }
            newValue = e.addedLinks.joinToString { cat.getVal(it, NULL_VALUE_STUB) }
        } else {
            oldValue = cat.getVal(e.removedLinks.firstOrNull(), NULL_VALUE_STUB)
            newValue = cat.getVal(e.addedLinks.firstOrNull(), NULL_VALUE_STUB)
        }
        return oldValue != newValue
    }
}
