/*
 * Stands in as the query field when an event refers to a custom field whose prototype has been
 * removed. In the code shown here, only CustomFieldCategory.getField creates it, and only when no
 * live prototype exists. The field keeps just the removed prototype's name, entity and multi-value
 * flag. Every value check, filter and issue match comes back negative or empty, and it has no tree
 * keys.
 */
package jetbrains.youtrack.event.category.custom

import jetbrains.charisma.customfields.persistence.XdRemovedCustomFieldPrototype
import jetbrains.charisma.smartui.keyword.BaseField
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.FieldAlias
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IFieldValue

// Field of a removed custom field prototype; it accepts and matches nothing.
internal class RemovedCustomField(private val prototype: XdRemovedCustomFieldPrototype) : BaseField() {
    /**
     * Set once at construction, holding a single alias built from the removed prototype's name.
     */
    private val _aliases: Iterable<FieldAlias>

    init {
        this._aliases = listOf(FieldAlias(0, prototype.name, FieldAlias.NONE))
    }

    override fun getAliases(): Iterable<FieldAlias> {
        return _aliases
    }

    override fun getTreeKeys(): Iterable<String> {
        return emptyList()
    }

    override fun getOrdinal(): Int {
        return -1
    }

    /**
     * Still follows the removed prototype's type, so multi-value fields keep reporting true.
     */
    override fun isMultivalue(): Boolean {
        return prototype.type.isMultiValue
    }

    override fun acceptsFieldValue(context: IContext?, activity: IContext.Activity?, projects: Collection<Entity>?, value: IFieldValue<*>): Boolean {
        return false
    }

    /**
     * Empty whatever the value, context or user, because the field no longer selects issues.
     */
    override fun filter(value: IFieldValue<*>?, context: IContext?, me: Entity?): Iterable<Entity> {
        return emptyList()
    }

    override fun matchesIssue(issue: Entity?, value: IFieldValue<*>?, context: IContext?, me: Entity?): Boolean {
        return false
    }

    /**
     * The presentation is the removed prototype's name, the same name used for the alias.
     */
    override fun getPresentation(): String {
        return this.prototype.name
    }

    override fun getCustomFieldPrototype(): Entity? {
        return prototype.entity
    }

    /**
     * Reports itself as prototyped, and getCustomFieldPrototype returns the removed prototype's
     * underlying entity.
     */
    override fun isPrototyped(): Boolean {
        return true
    }
}
