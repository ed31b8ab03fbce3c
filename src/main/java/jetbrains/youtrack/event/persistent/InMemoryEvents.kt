/*
 * Builds the empty InMemoryEvent slots that the Disruptor allocates in advance and reuses.
 */
package jetbrains.youtrack.event.persistent

import com.lmax.disruptor.EventFactory

val inMemoryEventFactory = EventFactory { InMemoryEvent() }
