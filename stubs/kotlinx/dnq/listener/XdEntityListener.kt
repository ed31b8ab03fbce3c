// Stand-in for the maker's typed layer (kotlinx.dnq): typed entity listeners. Sync callbacks run
// in the session before commit, the plain ones after the commit.
package kotlinx.dnq.listener

import jetbrains.exodus.database.IEntityListener
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel

interface XdEntityListener<in T : XdEntity> {
    fun addedSync(added: T) {}
    fun updatedSync(old: T, current: T) {}
    fun removedSync(removed: T) {}
    fun added(added: T) {}
    fun updated(old: T, current: T) {}
    fun removed(removed: T) {}
}

private class XdListenerAdapter<T : XdEntity>(val type: XdEntityType<T>, val listener: XdEntityListener<T>) : IEntityListener<Entity> {
    private fun w(e: Entity): T = XdModel.wrap(e, type)
    override fun addedSync(added: Entity) = listener.addedSync(w(added))
    override fun updatedSync(old: Entity, current: Entity) = listener.updatedSync(w(old), w(current))
    override fun removedSync(removed: Entity) = listener.removedSync(w(removed))
    override fun added(added: Entity) = listener.added(w(added))
    override fun updated(old: Entity, current: Entity) = listener.updated(w(old), w(current))
    override fun removed(removed: Entity) = listener.removed(w(removed))
}

private val adapters = java.util.concurrent.ConcurrentHashMap<XdEntityListener<*>, XdListenerAdapter<*>>()

/** Listens to changes of entities of this type (and its subtypes). */
fun <T : XdEntity> XdEntityType<T>.addListener(store: TransientEntityStore, listener: XdEntityListener<T>) {
    val adapter = XdListenerAdapter(this, listener)
    adapters[listener] = adapter
    EventsMultiplexerLegacy.getInstance().addListener(entityType, adapter)
}

/**
 * The store argument is ignored in this stub, which always uses the process-wide legacy
 * multiplexer, unlike xodus-dnq, which registers and removes listeners with the given store's
 * events multiplexer.
 */
fun <T : XdEntity> XdEntityType<T>.removeListener(store: TransientEntityStore, listener: XdEntityListener<T>) {
    adapters.remove(listener)?.let { EventsMultiplexerLegacy.getInstance().removeListener(entityType, it) }
}
