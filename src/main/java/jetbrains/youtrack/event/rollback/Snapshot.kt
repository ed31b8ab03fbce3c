/*
 * Contract for undoing one persisted event and returning it as an Event.
 */
package jetbrains.youtrack.event.rollback

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event

public interface Snapshot {
    fun rollback (pEvent: Entity): Event
}
