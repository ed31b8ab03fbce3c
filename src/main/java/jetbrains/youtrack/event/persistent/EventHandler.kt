/*
 * Hooks for the event producer's handler chain; both default to no-ops, and handleEvent returns
 * false unless an implementation overrides it.
 */
package jetbrains.youtrack.event.persistent

import jetbrains.charisma.event.InMemoryEventType
import jetbrains.charisma.event.InMemoryTransactionEventsData
import jetbrains.exodus.core.dataStructures.Pair
import jetbrains.exodus.entitystore.Entity

interface EventHandler {
    fun handleEvent(txn: EventProducerImpl.RingBufferTxn, issue: Entity, value: Pair<InMemoryEventType, Entity>) = false
    fun handleRemovedEvent(txn: EventProducerImpl.RingBufferTxn, event: Entity, data: InMemoryTransactionEventsData) {}
}
