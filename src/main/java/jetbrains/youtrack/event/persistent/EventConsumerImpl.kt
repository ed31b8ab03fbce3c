/*
 * Delivers in-memory events from a Disruptor ring buffer to the injected listeners and sends
 * periodic pings to their ping handlers. Each listener is wrapped in a State that acts as a
 * sequence-reporting Disruptor handler. subscribe attaches all States in parallel, then adds a
 * final handler that clears each event. setListeners must therefore run before subscribe. A
 * background thread started in start() pings every handler each 30 seconds unless the disablePing
 * system property is set. stop() interrupts that thread, and spinWaitFor lets a caller block until
 * one listener has passed a given sequence.
 */
package jetbrains.youtrack.event.persistent

import com.lmax.disruptor.Sequence
import com.lmax.disruptor.SequenceReportingEventHandler
import com.lmax.disruptor.dsl.Disruptor
import javax.annotation.PostConstruct
import javax.annotation.PreDestroy
import javax.ws.rs.core.MediaType
import mu.KLogging
import org.glassfish.jersey.media.sse.OutboundEvent
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component("eventConsumer")
class EventConsumerImpl {

    private var listeners : List<EventConsumerListener> = listOf()

    /**
     * Holds one State per listener instance, in injection order; subscribe registers exactly these
     * States with the Disruptor.
     */
    private val listenerState: MutableMap<EventConsumerListener, State> = LinkedHashMap()

    @Autowired(required = false)
    private fun setListeners(listeners: List<EventConsumerListener>) {
        this.listeners = listeners
        // Cleared first so a repeated injection leaves no States for listeners that are gone.
        listenerState.clear()
        listeners.forEach { listenerState[it] = State(it) }
    }

    @PostConstruct
    fun start() {
        if(!java.lang.Boolean.getBoolean("jetbrains.youtrack.event.disablePing")) {
            thread.start()
        }
    }

    @PreDestroy
    fun stop() {
        thread.interrupt()
    }

    fun spinWaitFor(listener: EventConsumerListener, sequence: Long) {
        // A listener that was never injected has no State, so the call returns at once without
        // waiting.
        listenerState[listener]?.spinWaitFor(sequence)
    }

    val thread = Thread(null, {
        try {
            while(!Thread.currentThread().isInterrupted) {
                // The deadline is taken before pinging so that ping time counts toward the period:
                // if pingAll takes 5000 ms the thread sleeps 25000 ms, and if it takes longer than
                // 30000 ms it loops without sleeping.
                val nextPing = now + PING_TIMEOUT
                pingAll()
                val wait = nextPing - now
                if(wait > 0) {
                    Thread.sleep(wait)
                }
            }
        } catch (e: InterruptedException) {
            // Restores the interrupt flag cleared by the exception so the thread ends with its
            // interrupted status intact.
            Thread.currentThread().interrupt()
        }
    }, "SSE Ping")

    fun pingAll() {
        listeners.flatMap { it.pingHandlers }.forEach {
            try {
                it.handlePing()
            } catch (t: Throwable) {
                // a failing ping handler must not stop the others
            }
        }
    }

    fun subscribe(disruptor: Disruptor<InMemoryEvent>) {
        // The clearing handler runs only after every listener State has handled a slot, so
        // listeners still see context and payload, while the slot stops referencing them
        // afterwards.
        disruptor.handleEventsWith(*listenerState.values.toTypedArray())
                .then(com.lmax.disruptor.EventHandler<InMemoryEvent> { event, _, _ ->
                    event.context = null
                    event.payload = null
                })
    }

    object PingEvent {
        val eventType = "ping"
    }

    companion object : KLogging() {
        val now: Long
            get() = System.currentTimeMillis()

        val PING_TIMEOUT = 30_000

        val pingEvent = OutboundEvent.Builder()
                .mediaType(MediaType.APPLICATION_JSON_TYPE)
                .data(PingEvent::class.java, PingEvent).build()

        /**
         * Same JSON ping data as pingEvent, but with the SSE event name set to "ping".
         */
        val namedPingEvent = OutboundEvent.Builder()
                .mediaType(MediaType.APPLICATION_JSON_TYPE)
                .name(PingEvent.eventType)
                .data(PingEvent::class.java, PingEvent).build()
    }

    private inner class State(val listener: EventConsumerListener) : SequenceReportingEventHandler<InMemoryEvent> {
        @Volatile
        lateinit var sequence : Sequence

        /**
         * Listener failures are logged and swallowed so this handler keeps consuming later events.
         */
        override fun onEvent(event: InMemoryEvent, sequence: Long, endOfBatch: Boolean) {
            try {
                listener.invoke(event)
            } catch (t: Throwable) {
                logger.warn(t) { "Exception inside of async event listener" }
            }
        }

        override fun setSequenceCallback(sequence: Sequence) {
            this.sequence = sequence
        }

        fun spinWaitFor(sequence: Long) {
            // Polls every 100 ms until this listener's reported sequence reaches the target; the
            // sequence is lateinit and set only through setSequenceCallback, so the State must
            // already be attached to a Disruptor.
            while (sequence > this.sequence.get()) {
                Thread.sleep(100)
            }
        }
    }
}
