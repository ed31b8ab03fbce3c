/*
 * Helpers for the live-update and event code: logging and timing thresholds, turning stored entity
 * ids from event payloads into entities of the current transient session, and wrapping transient
 * entities so they can key persistent tree maps. Entity lookups go through toTransientEntity, so
 * any caller must already be inside a transient session. The write helper serialises map writes on
 * a caller-supplied lock and brackets each write with beginWrite and endWrite.
 */
package jetbrains.youtrack.event.liveupdate

import com.jetbrains.teamsys.dnq.database.threadSessionOrThrow

import jetbrains.charisma.smartui.content.Timings
import jetbrains.exodus.core.dataStructures.persistent.Persistent23TreeMap
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.PersistentEntity
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.youtrack.event.persistent.EntityRemovedDTO
import jetbrains.youtrack.event.persistent.IssueContainingDTO
import jetbrains.youtrack.event.persistent.PersistentEventContainingDTO
import jetbrains.youtrack.gaprest.transientEntityStore

import mu.NamedKLogging

import java.util.concurrent.locks.Lock

import javax.servlet.ServletContext

import kotlin.concurrent.withLock

internal val liveUpdateLog = NamedKLogging("liveupdate").logger

// Thresholds for slow writes and queries
internal val nanosSlowWrite = 200 * 10_000 * 1000 // 2 seconds
internal val nanosSlowQuery = 2 * 10_000 * 1000 // 20 ms

/**
 * Looks up a timing by name and formats it as nanoseconds, returning "???" when no value is
 * recorded; a stored value that is not a Long fails the cast.
 */
operator fun Timings.get(name: String) = data[name].let { if (it != null) Timings.formatNanos(it as Long) else "???" }

// must be called within a transient session
fun EntityId.toTransientEntity(transientStore: TransientEntityStore): TransientEntity {
    // The cast requires the transient store to be backed by PersistentEntityStoreImpl, otherwise
    // it throws ClassCastException.
    val persistentStore = transientStore.persistentStore as PersistentEntityStoreImpl
    val persistentEntity = PersistentEntity(persistentStore, PersistentEntityId(typeId, localId))
    // threadSessionOrThrow throws when the calling thread has no open session; newEntity binds the
    // rebuilt persistent entity to that session.
    return transientStore.threadSessionOrThrow.newEntity(persistentEntity)
}

/**
 * Fails with IllegalArgumentException naming both store locations when the two entities come from
 * different stores.
 */
internal fun assertStores(storedEntity: Entity, updatedEntity: Entity) {
    val currentStore = storedEntity.store
    val otherStore = updatedEntity.store
    require(otherStore == currentStore) {
        "Attempt to add entity with store ${otherStore.location} instead of ${currentStore.location}"
    }
}

/**
 * This and the next three helpers resolve ids carried by event payloads against the shared
 * transientEntityStore, so they carry the same session requirement as toTransientEntity.
 */
fun issue(payload: IssueContainingDTO) = payload.issue.toTransientEntity(transientEntityStore)

fun EntityRemovedDTO.removeAuthor() = changeAuthor.toTransientEntity(transientEntityStore)

fun EntityRemovedDTO.targetAuthor() = entityAuthor.toTransientEntity(transientEntityStore)

fun persistentEvent(payload: PersistentEventContainingDTO) = payload.persistentEvent.toTransientEntity(transientEntityStore)

/**
 * Builds a new wrapper on every access rather than caching one.
 */
val TransientEntity.wrapped: EntityWrapper
    get() = EntityWrapper(this)

/**
 * Lets callers index wrapper-keyed maps directly with a TransientEntity by wrapping the key first.
 */
operator fun <V> Persistent23TreeMap.ImmutableMap<EntityWrapper, V>.get(key: TransientEntity): V = get(EntityWrapper(key))
operator fun <V> Persistent23TreeMap.MutableMap<EntityWrapper, V>.get(key: TransientEntity): V? = get(EntityWrapper(key))

/**
 * Runs block on a mutable view under the lock, and endWrite runs only if block returns normally.
 * If block throws, endWrite is skipped and the exception propagates once withLock releases the
 * lock.
 */
inline fun <K : Comparable<K>, V, R> Persistent23TreeMap<K, V>.write(
    lock: Lock,
    block: Persistent23TreeMap.MutableMap<K, V>.() -> R
): R = lock.withLock {
    val m = beginWrite()
    val result = m.block()
    m.endWrite()
    result
}

/**
 * A missing or blank "domain" init parameter yields the literal "<empty>", so callers never get
 * null.
 */
fun getDomain(context: ServletContext) = context.getInitParameter("domain").let {
    if (it.isNullOrBlank()) "<empty>" else it
}
