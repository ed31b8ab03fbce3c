/*
 * Plugs legacy fields into filter-field handling. It claims only LegacyCustomField instances and
 * wraps them as LegacyFilterField. Lookups by id or by entity find nothing, the accessible list is
 * empty, and saving throws. As a result, legacy fields can be displayed but are never listed,
 * resolved or stored.
 */
package jetbrains.youtrack.event.category.legacy

import jetbrains.charisma.keyword.FilterFieldAware
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.persistent.XdUser

import org.springframework.stereotype.Service

@Service
class LegacyFilterFieldAware : FilterFieldAware {
    companion object {
        private const val ALL_LEGACY_FIELDS_TYPE = "legacy"
    }
    /**
     * Groups all legacy fields under one type wildcard.
     */
    override fun getTypeWildCard(): String = ALL_LEGACY_FIELDS_TYPE

    override fun find(id: String): IField? = null

    override fun getAccessibleFilterFields(user: XdUser, types: Set<String>, includeNonFilterFields: Boolean): Iterable<IField> = emptyList()

    override fun getFilterField(entity: Entity, linkName: String): IField? = null

    override fun setFilterField(entity: Entity, linkName: String, field: IField?) {
        throw UnsupportedOperationException("Could not save legacy custom field as a filter field")
    }

    override fun matches(field: IField): Boolean = field is LegacyCustomField

    override fun wrap(field: IField): LegacyFilterField = LegacyFilterField(field)
}
