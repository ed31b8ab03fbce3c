/*
 * Issue field value: entity id, field name and its value-name list.
 */
package jetbrains.youtrack.event.refactoring

internal data class IssueFieldValueJson(
        val id: EntityIdJson,
        val name: String,
        val valueNames: List<String>
)
