/*
 * Adapts a field into a filter field whose id and presentation both come from the base field's
 * presentation. find rebuilds a filter field from the id alone.
 */
package jetbrains.youtrack.event.category.legacy

import jetbrains.charisma.keyword.FilterField
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.gaprest.exception.require

open class LegacyFilterField(baseField: IField? = null) : FilterField(baseField) {
    override fun getId(): String = baseField.presentation

    open val presentation: String
        get() = baseField.presentation

    open fun find(): FilterField {
        require(FilterField::id)
        // The id serves as the name of the new LegacyCustomField.
        return LegacyFilterField(LegacyCustomField(id))
    }
}
