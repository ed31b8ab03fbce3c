/*
 * Defines a live-update subscription: an owner entity, an outbound event sink with a log callback,
 * and closable state.
 */
package jetbrains.youtrack.event.liveupdate

import jetbrains.exodus.database.TransientEntity

import org.glassfish.jersey.media.sse.OutboundEvent

interface BaseSubscription {
    val id: String get() = ""
    val omitEventNames: Boolean

    fun write(event: OutboundEvent, log: (Long) -> Any)

    val isClosed: Boolean

    fun close()

    val owner: TransientEntity
}
