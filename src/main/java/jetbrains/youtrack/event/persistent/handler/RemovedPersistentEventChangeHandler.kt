/*
 * Records deletions of PersistentEvent entities. When the change tracker reports the entity as
 * removed, its snapshot entity is handed to data.addRemovedEvent. Any other kind of change to this
 * type is ignored.
 */
package jetbrains.youtrack.event.persistent.handler

import jetbrains.charisma.event.ChangeHandler
import jetbrains.charisma.event.EventMarker
import jetbrains.charisma.event.InMemoryTransactionEventsData
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.entitystore.Entity
import org.springframework.stereotype.Component

@Component
class RemovedPersistentEventChangeHandler : ChangeHandler {

    override fun getTypeName(): String = "PersistentEvent"

    override fun handle(change: TransientEntityChange,
                        data: InMemoryTransactionEventsData,
                        marker: EventMarker?) {
        if (change.changesTracker.isRemoved(change.transientEntity)) {
            data.addRemovedEvent(change.snapshotEntity as Entity)
        }
    }

}
