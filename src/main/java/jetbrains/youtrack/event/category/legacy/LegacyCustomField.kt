/*
 * Describes a legacy field that carries only a name: its single alias and its presentation both
 * come from that name. Every matching and filtering method answers false or empty, so the field
 * never selects issues or accepts values. It lets old events be labeled and grouped without taking
 * part in queries.
 */
package jetbrains.youtrack.event.category.legacy

import jetbrains.charisma.smartui.keyword.BaseField
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.FieldAlias
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IFieldValue

open class LegacyCustomField(val name: String, private val isMultiple: Boolean? = null) : BaseField() {

    private val _aliases: Iterable<FieldAlias> = listOf(FieldAlias(0, name, FieldAlias.NONE))

    override fun getAliases(): Iterable<FieldAlias>
        = _aliases

    override fun getTreeKeys(): Iterable<String> = emptyList()

    /**
     * A null isMultiple, which is the default, counts as single-valued.
     */
    override fun isMultivalue(): Boolean = isMultiple ?: false

    override fun getOrdinal(): Int = -1

    override fun getPresentation(): String = name

    override fun acceptsFieldValue(context: IContext?, activity: IContext.Activity?, projects: MutableCollection<out Entity>?, value: IFieldValue<*>): Boolean = false

    override fun filter(value: IFieldValue<*>?, context: IContext?, me: Entity?): Iterable<Entity> = emptyList()

    fun matchesIssueDefault(issue: Entity?, value: IFieldValue<*>?, context: IContext?, me: Entity?): Boolean = false

    /**
     * matchesIssueDefault always returns false, so this nullable result is never null here.
     */
    override fun matchesIssue(issue: Entity?, value: IFieldValue<*>?, context: IContext?, me: Entity?): Boolean? = matchesIssueDefault(issue, value, context, me);

}
