/*
 * Writes events and pings to live-update subscriptions for their users, and collects each
 * subscription that is already closed or whose write throws. Both handlers append these (user,
 * subscription) pairs to one list that lasts as long as the queue. close() then takes the lock and
 * opens a write on the shared map. It removes each collected subscription from its user's list,
 * drops any user left with none, and ends the write.
 */
package jetbrains.youtrack.event.liveupdate

import java.io.Closeable
import java.io.EOFException
import java.io.IOException
import java.util.concurrent.TimeoutException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import jetbrains.charisma.main.getPrincipalManager
import jetbrains.charisma.smartui.content.Timings
import jetbrains.exodus.core.dataStructures.persistent.Persistent23TreeMap
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.xodus.lang.get
import jetbrains.youtrack.event.persistent.EventConsumerImpl

import org.glassfish.jersey.media.sse.OutboundEvent

class SubscriptionsQueue<T : BaseSubscription>(
        val map: Persistent23TreeMap<EntityWrapper, List<T>>? = null,
        val lock: ReentrantLock) : AutoCloseable, Closeable {
    // subscriptions that are closed or failed to be written to; removed from the map on close()
    private var state: MutableList<Pair<TransientEntity, T>>? = null

    /**
     * Writes the chunk with the user set as the temporary server principal. It returns the list of
     * expired subscriptions collected so far, which is null if none has expired yet.
     */
    fun doHandleSubscription(entity: Entity, chunk: OutboundEvent, subscription: T, user: TransientEntity): MutableList<Pair<TransientEntity, T>>?
    {
        // Stays true unless write returns normally, so the finally block records closed
        // subscriptions and failed writes alike.
        var expired = true
        try {
            if (!subscription.isClosed) {
                val principalManager = getPrincipalManager()
                try {
                    principalManager.setTemporaryServerPrincipal(user)
                    subscription.write(chunk, { duration: Long -> "Write for ${entity.stringify()} and user ${user["login"]} took ${Timings.formatNanos(duration)}" })
                } finally {
                    principalManager.unsetTemporaryServerPrincipal()
                }
                expired = false
            }
        } catch (ex: EOFException) {
            // An EOFException counts as a dropped connection and is only logged at debug level.
            liveUpdateLog.debug { "Closed connection for ${entity.stringify()} and user ${user["login"]}" }
        } catch (ex: Throwable) {
            val cause = ex.cause
            // An IOException caused by a TimeoutException is logged as a timeout at debug level.
            // Every other failure is logged as an error.
            if (ex is IOException && cause is TimeoutException) {
                liveUpdateLog.debug { "Timeout for ${entity.stringify()} and user ${user["login"]}: ${cause.message}" }
            } else if (liveUpdateLog.isErrorEnabled) {
                liveUpdateLog.error("Exception while writing to listener for ${entity.stringify()} and user ${user["login"]}", ex)
            }
        } finally {
            if (expired) {
                if (state != null) {
                    state!!.add(Pair(user, subscription))
                } else {
                    state = arrayListOf(Pair(user, subscription))
                }
            }
        }
        return state
    }

    /**
     * Uses the same expiry rules as doHandleSubscription, but without switching the principal and
     * without returning the list.
     */
    fun doHandlePing(entity: Entity, subscription: T, user: TransientEntity) {
        var expired = true
        try {
            if (!subscription.isClosed) {
                // Sends the unnamed ping when the subscription omits event names, and the named
                // ping otherwise.
                subscription.write(if (subscription.omitEventNames) EventConsumerImpl.pingEvent else EventConsumerImpl.namedPingEvent, { duration: Long -> "Ping for ${entity.stringify()} and user ${user.toIdString()} took ${Timings.formatNanos(duration)}" })
                expired = false
            }
        } catch (ex: EOFException) {
            liveUpdateLog.debug { "Ping ${entity.type} connection for ${entity.stringify()} and user ${user.toIdString()}" }
        } catch (ex: Throwable) {
            val cause = ex.cause
            if (ex is IOException && cause is TimeoutException) {
                liveUpdateLog.debug { "Timeout for ${entity.stringify()} and user ${user.toIdString()}: ${cause.message}" }
            } else if (liveUpdateLog.isErrorEnabled) {
                liveUpdateLog.error("Exception while pinging for ${entity.stringify()} and user ${user.toIdString()}", ex)
            }
        } finally {
            if (expired) {
                if (state != null) {
                    state!!.add(Pair(user, subscription))
                } else {
                    state = arrayListOf(Pair(user, subscription))
                }
            }
        }
    }

    private fun Entity.stringify() = "$type ${toIdString()}"


    override fun close() {
        // With nothing collected or no map, it returns without taking the lock.
        if (state.isNullOrEmpty() || map == null) return
        // The lock keeps writes to the shared map from interleaving.
        lock.withLock {
            map.beginWrite().let {
                for (entry in state!!) {
                    val user = entry.first
                    val value = it[user]
                    if (value != null) {
                        // Subtracting builds a new list without the first matching subscription.
                        // The list already stored in the map is not modified in place.
                        val newValue = value - entry.second
                        // A user with no subscriptions left is removed from the map rather than
                        // stored with an empty list.
                        if (newValue.isEmpty()) {
                            it.remove(user.wrapped)
                        } else {
                            it.put(user.wrapped, newValue)
                        }
                    }
                }
                // Ends the write, applying all the removals in one batch.
                it.endWrite()
            }
        }
    }
}
