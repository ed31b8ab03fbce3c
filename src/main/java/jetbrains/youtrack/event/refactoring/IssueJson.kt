/*
 * Holds an idR string and an optional list of issue field values.
 */
package jetbrains.youtrack.event.refactoring

internal data class IssueJson(val idR: String, val fields: List<IssueFieldValueJson>?)
