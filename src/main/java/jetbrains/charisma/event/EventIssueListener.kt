package jetbrains.charisma.event

import jetbrains.charisma.context.ContextProvider
import jetbrains.charisma.persistent.getLoggedInUserOrNull
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.database.TransientStoreSessionListener
import jetbrains.exodus.entitystore.Entity
import mu.KLogging
import org.springframework.beans.factory.ObjectProvider
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component
import java.util.concurrent.ConcurrentHashMap
import javax.annotation.PostConstruct
import javax.annotation.PreDestroy

/**
 * The program's change listener. At each flush of the store it hands every change of an entity
 * whose type (or a supertype of it) some ChangeHandler handles to that handler, inside the session
 * so the events it creates are committed with the changes; after the commit it passes what the
 * handlers recorded (and the request's context) to the EventProducer. Threads marked with
 * addIgnoreThread make no events.
 */
@Component("eventIssueListener")
class EventIssueListener : TransientStoreSessionListener {

    /**
     * Optional: with no handler beans at all, no change makes events.
     */
    @Autowired(required = false)
    var changeHandlers: List<ChangeHandler> = emptyList()
        private set

    @Autowired
    @Qualifier("transientEntityStore")
    private lateinit var store: TransientEntityStore

    /** Looked up at each commit: the producer is built after this listener. */
    @Autowired
    private lateinit var eventProducer: ObjectProvider<EventProducer>

    @Autowired
    @Qualifier("defaultEventMarker")
    private lateinit var marker: EventMarker

    /**
     * Keyed by thread, not by session. A thread that is never removed stays ignored for every
     * later transaction.
     */
    private val ignoredThreads: MutableSet<Thread> = ConcurrentHashMap.newKeySet()

    /** Handler by entity type; NONE where no handler applies. */
    private val handlerByType = ConcurrentHashMap<String, ChangeHandler>()

    /** What the handlers recorded in the flush of the thread's session, until its commit. */
    private val pending = ThreadLocal<InMemoryTransactionEventsData>()

    /** The entity types that handlers name. */
    val handledPersistentClasses: Iterable<String>
        get() = changeHandlers.map { it.typeName }

    @PostConstruct
    fun register() {
        store.addListener(this)
    }

    @PreDestroy
    fun unregister() {
        store.removeListener(this)
    }

    /** The handler of the entity's type: the one naming the type itself, else its nearest supertype. */
    fun getHandler(entity: Entity): ChangeHandler? {
        val type = entity.type
        // Cached per type, including misses: getOrPut cannot store null, so NONE marks types that
        // have no handler.
        val handler = handlerByType.getOrPut(type) {
            // The type itself comes first, then its supertypes. The first one that a handler names
            // wins.
            val types = listOf(type) + (store.modelMetaData?.getEntityMetaData(type)?.allSuperTypes ?: emptyList())
            types.asSequence().mapNotNull { t -> changeHandlers.firstOrNull { it.typeName == t } }.firstOrNull() ?: NONE
        }
        return if (handler === NONE) null else handler
    }

    /** The current thread's changes make no events until removeIgnoreThread. */
    fun addIgnoreThread() {
        ignoredThreads.add(Thread.currentThread())
    }

    fun removeIgnoreThread() {
        ignoredThreads.remove(Thread.currentThread())
    }

    override fun beforeFlushBeforeConstraints(session: TransientStoreSession, changes: Set<TransientEntityChange>) {
        // Drops whatever an earlier flush on this thread recorded if its commit never reached
        // flushed.
        pending.remove()
        if (Thread.currentThread() in ignoredThreads) return
        var data: InMemoryTransactionEventsData? = null
        for (change in changes) {
            val handler = getHandler(change.transientEntity) ?: continue
            // Created on the first handled change only, so a flush without handled changes leaves
            // pending empty.
            if (data == null) {
                // The author and time are taken once and shared by every event of this flush.
                data = InMemoryTransactionEventsData(session.changesTracker, getLoggedInUserOrNull(), System.currentTimeMillis())
            }
            handler.handle(change, data, marker)
        }
        if (data != null) pending.set(data)
    }

    override fun flushed(session: TransientStoreSession, changes: Set<TransientEntityChange>) {
        val data = pending.get()
        // Cleared before anything that can throw, so the thread's next transaction starts empty.
        pending.remove()
        if (Thread.currentThread() in ignoredThreads) return
        val context = ContextProvider.getContext()
        // A context alone is still published, with empty data that has no author.
        if (data == null && context == null) return
        // The changes are committed already: a failure here must not look like a failed commit.
        try {
            // ifAvailable gives null while there is no producer; the transaction's events are then
            // not passed on.
            eventProducer.ifAvailable?.produce(data ?: InMemoryTransactionEventsData(session.changesTracker, null, System.currentTimeMillis()), context)
        } catch (e: Throwable) {
            logger.error(e) { "Could not pass the events of a transaction to the event queue" }
        }
    }

    companion object : KLogging() {
        /**
         * Its empty type name never equals an entity type, so this handler stands only for "no
         * handler".
         */
        private val NONE: ChangeHandler = object : ChangeHandler {
            override fun getTypeName(): String = ""
            override fun handle(change: TransientEntityChange, data: InMemoryTransactionEventsData, marker: EventMarker?) {}
        }
    }
}
