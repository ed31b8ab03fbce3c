/*
 * Groups a list of IssueJson entries with one Long timestamp.
 */
package jetbrains.youtrack.event.refactoring

internal data class IssueListJson(val issues: List<IssueJson>, val timestamp: Long)
