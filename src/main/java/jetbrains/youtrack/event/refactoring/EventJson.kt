/*
 * One event record: its entity id plus added and removed string lists.
 */
package jetbrains.youtrack.event.refactoring

internal data class EventJson(
        val id: EntityIdJson,
        val added: List<String>,
        val removed: List<String>
)
