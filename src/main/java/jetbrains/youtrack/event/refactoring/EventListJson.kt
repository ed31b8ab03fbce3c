/*
 * A batch of event records that all share one timestamp value.
 */
package jetbrains.youtrack.event.refactoring

internal data class EventListJson(
        val events: List<EventJson>,
        val timestamp: Long
)
