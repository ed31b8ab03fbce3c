/*
 * Builds the event producer bean from a Disruptor of in-memory events, whose consumers are the
 * event consumer's listener States. The producer is wrapped in EventProducerImpl with the injected
 * event handlers as its chain. Without any EventHandler beans the chain is empty.
 */
package jetbrains.youtrack.event.persistent

import com.lmax.disruptor.dsl.Disruptor
import com.lmax.disruptor.util.DaemonThreadFactory
import jetbrains.charisma.event.EventProducer
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.context.annotation.Bean
import org.springframework.stereotype.Component

@Component
open class EventProducerFactory {

    @Autowired
    @Qualifier("eventConsumer")
    private lateinit var eventConsumer: EventConsumerImpl

    @Autowired(required = false)
    private var eventHandlers: List<EventHandler> = emptyList()

    @Bean("eventProducer")
    open fun eventProducer() : EventProducer {
        // Ring size is 1 shl 16 = 65536 slots, a power of two as the Disruptor requires; consumer
        // threads come from a daemon factory.
        val disruptor = Disruptor<InMemoryEvent>(inMemoryEventFactory, 0x1 shl 16, DaemonThreadFactory.INSTANCE)
        // Handlers are attached before start so every consumer is in place when the ring begins
        // running.
        eventConsumer.subscribe(disruptor)
        disruptor.start()
        return EventProducerImpl(disruptor).apply {
            chain = eventHandlers.toList()
        }
    }
}
