/*
 * A listener is a function of an in-memory event that also supplies ping handlers.
 */
package jetbrains.youtrack.event.persistent

interface EventConsumerListener: Function1<InMemoryEvent, Unit> {
    val pingHandlers: Collection<PingHandler>
}
