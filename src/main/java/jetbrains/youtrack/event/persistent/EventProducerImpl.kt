/*
 * Turns a transaction's in-memory issue events and the request context's data and messages into
 * entries on a Disruptor ring buffer. Each call uses a RingBufferTxn: its next property claims
 * slots one at a time and remembers the first and last sequence, and publish releases that whole
 * range at once. produce fills a single transaction in this order: the handler output for each
 * issue, then the context messages, then one IssueEventDTO per event, then handler reactions to
 * removed events. chain must be assigned before produce runs.
 */
package jetbrains.youtrack.event.persistent

import com.lmax.disruptor.RingBuffer
import com.lmax.disruptor.dsl.Disruptor
import javax.annotation.PreDestroy
import jetbrains.charisma.context.ContextProvider
import jetbrains.charisma.context.StatefulContext
import jetbrains.charisma.event.EventProducer
import jetbrains.charisma.event.InMemoryTransactionEventsData
import jetbrains.charisma.persistent.getIssueLinkTypeAux
import jetbrains.charisma.persistent.getLoggedInUserOrNull
import jetbrains.exodus.entitystore.EntityId
import jetbrains.xodus.lang.get
import kotlin.LazyThreadSafetyMode

class EventProducerImpl(
        val disruptor: Disruptor<InMemoryEvent>,
        val ringBuffer: RingBuffer<InMemoryEvent> = disruptor.ringBuffer) : EventProducer {
    /**
     * Handlers run in list order for each event; reading this before it is assigned throws.
     */
    lateinit var chain: List<EventHandler>

    val lastSequence: Long
        get() = ringBuffer.cursor

    override fun produce(data: InMemoryTransactionEventsData, context: StatefulContext?) {
        RingBufferTxn().run {
            try {
                data.state.forEach {
                    // These are reset for each issue because handlers may change them while
                    // handling that issue's events, and the DirectDTO built below records their
                    // final values.
                    subtasksOnly = true
                    oldProject = null
                    oldGroups = null
                    oldUsers = null

                    val issue = it.value.issue
                    val events = it.value.events

                    // a direct event is published only if at least one event of the issue was handled
                    events.count { inMemoryEvent ->
                        chain.map {
                            // map rather than any, so every handler sees every event; an event
                            // counts as unhandled only when all handlers return false.
                            it.handleEvent(this, issue, inMemoryEvent)
                        }.none { it }
                    }.let {
                        // For example, with 3 events of which 2 are unhandled, the count is 2,
                        // which is not 3, so a DirectDTO is written.
                        if (it != events.size) {
                            next.set(DirectDTO(issue.id, subtasksOnly, oldProject, oldGroups, oldUsers))
                        }
                    }
                }
                // Passing false keeps the context entries inside this transaction's range instead
                // of publishing them on their own.
                publishMessages(context, this, false)

                data.state.forEach {
                    val issue = it.value.issue
                    val events = it.value.events
                    events.forEach {
                        // Each event pair holds its type first and the persistent event entity
                        // second.
                        next.set(IssueEventDTO(it.first, issue.id, it.second.id))
                    }
                }

                data.removedEvents.forEach { p ->
                    chain.forEach {
                        it.handleRemovedEvent(this, p, data)
                    }
                }
            } finally {
                // Claimed slots are published even if a handler throws, so no claimed sequence is
                // left unpublished to hold back consumers.
                publish()
            }
        }
    }

    override fun publishMessages(context: StatefulContext?) {
        RingBufferTxn().apply {
            // This is a standalone transaction, so it publishes its own range.
            publishMessages(context, this, true)
        }
    }

    private fun publishMessages(context: StatefulContext?, ringBufferTxn: RingBufferTxn, publish: Boolean) {
        with(ringBufferTxn) {
            try {
                val user = getLoggedInUserOrNull()

                // Nothing is written, and the context is not reset, unless a user is logged in and
                // a context is given.
                if (user != null && context != null) {
                    context.data.forEach {
                        this.next.set(ContextDataDTO(it.key.id, it.value))
                    }

                    context.messages.forEach {
                        // Message lists that are empty are skipped.
                        if (it.value.isNotEmpty()) {
                            this.next.set(MessageDTO(it.key.id, it.value, user.id))
                        }
                    }
                    ContextProvider.resetContext()
                }
            } finally {
                if (publish) {
                    publish()
                }
            }
        }
    }

    @PreDestroy
    fun close() {
        disruptor.shutdown()
    }

    /**
     * A value of -1 for from or to means that no slot has been claimed yet.
     */
    inner class RingBufferTxn(var from: Long = -1, var to: Long = -1, var subtasksOnly: Boolean = true) {
        var oldProject: EntityId? = null
        var oldGroups: List<EntityId>? = null
        var oldUsers: List<EntityId>? = null
        val next: InMemoryEvent
            get() {
                // Claims the next sequence, waiting if the buffer is full; only the first claim
                // sets from.
                to = ringBuffer.next()

                if (from == -1L) {
                    from = to
                }
                return ringBuffer[to] as InMemoryEvent
            }

        fun publish() {
            // Publishes the range from from to to in one call, and does nothing if no slot was
            // claimed.
            if (from != -1L && to != -1L) {
                ringBuffer.publish(from, to)
            }
        }

        /**
         * The lazy value is not synchronized, so this transaction is meant to be used on one
         * thread.
         */
        val subtask by lazy(LazyThreadSafetyMode.NONE) { getIssueLinkTypeAux().subtask?.get("sourceToTargetAssociationName") as String? }
        val parent by lazy(LazyThreadSafetyMode.NONE) { getIssueLinkTypeAux().subtask?.get("targetToSourceAssociationName") as String? }
    }
}
