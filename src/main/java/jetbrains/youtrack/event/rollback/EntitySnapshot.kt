/*
 * Rolls back the events of one entity by routing each event to a sub-snapshot. On construction it
 * creates a snapshot for each current property and blob, skipping those that the entity's change
 * handler ignores or treats as stub changes. rollback picks the sub-snapshot from the event's
 * target and type. Events on other entities go to nested EntitySnapshots created on first use, add
 * and remove events go to the existence snapshot, and property and link changes go to per-member
 * snapshots created on demand. Any other event becomes a corrupted event.
 */
package jetbrains.youtrack.event.rollback

import jetbrains.charisma.event.EventIssueListener
import jetbrains.dnq.lang.asPersistentClass
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl
import jetbrains.youtrack.event.persistent.EventMethods
import jetbrains.youtrack.event.persistent.XdEventType

class EntitySnapshot(val entity: Entity) : Snapshot {
    var existenceSnapshot = EntityExistenceSnapshot()
    //TODO: use array instead of HashMap here
    val componentSnapshots: MutableMap<String, Snapshot> = HashMap()
    val secondaryEntitiesSnapshots: MutableMap<Entity, Snapshot>  = HashMap()

    init {
        // When no handler is found, every property and blob gets a snapshot.
        val handler = EventMethods.getAbstractChangeHandler(ServiceLocator.getBean("eventIssueListener") as EventIssueListener, entity)
        for (propName in entity.getPropertyNames()) {
            if (handler != null && (handler.isPropertyIgnorred(propName) || handler.isStubChange(propName))) {
                continue;
            }
            componentSnapshots[propName] = PropSnapshot(entity, propName)
        }
        for (blobName in entity.getBlobNames()) {
            if (handler != null && (handler.isPropertyIgnorred(blobName) || handler.isStubChange(blobName))) {
                continue;
            }
            componentSnapshots[blobName] = BlobSnapshot(entity, blobName)
        }
    }

    override fun rollback(pEvent: Entity): Event {
        val pEventImpl = pEvent.asPersistentClass() as AbstractPersistentEventImpl
        val targetEntity = pEventImpl.getTarget(pEvent)
        val memberName = pEvent.getProperty("memberName") as String?
        val typeEntity = pEvent.getLink("type")

        val snapshot: Snapshot? =
                if (targetEntity != entity)
                    // Keyed by target entity, so later events on the same secondary entity reuse
                    // one nested snapshot and its accumulated state.
                    secondaryEntitiesSnapshots.getOrPut(targetEntity, {EntitySnapshot(targetEntity)})
                else
                    if (typeEntity == XdEventType.ADD.entity || typeEntity == XdEventType.REMOVE.entity)
                        existenceSnapshot
                    else if (typeEntity == XdEventType.MODIFY_PROPERTY.entity) {
                        val key: String = memberName!!
                        // A property that appears only in events, and not on the entity now,
                        // starts with a null held value.
                        componentSnapshots.getOrPut(key, {PropSnapshot(targetEntity, key).apply {setValue(null)}})
                    } else if (typeEntity == XdEventType.MODIFY_LINK.entity) {
                        val key: String = memberName!!
                        componentSnapshots.getOrPut(key, {LinkSnapshot(targetEntity, key)})
                    } else null

        // A null snapshot here means the event type matched none of the branches above.
        return snapshot?.rollback(pEvent) ?: CorruptedEvent(pEvent)

    }
}
