/*
 * Keeps a registry of live-update listeners, one per issue, and turns in-memory issue events into
 * server-sent JSON chunks for the users subscribed to that issue. Subscriptions are added through
 * createEventSourceTicket into a persistent tree map keyed by the wrapped issue. Writers hold
 * `lock` and publish with endWrite, while readers take lock-free beginRead snapshots. invoke looks
 * up the event's issue in a snapshot and builds message, activity or removed-entity events, which
 * the found listener writes. For property changes it rebuilds the values before and after the
 * change by walking the issue's property history backwards from the current value; listeners left
 * without subscriptions are then dropped.
 */
package jetbrains.youtrack.event.issue.liveupdate

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import com.jetbrains.teamsys.dnq.database.PersistentEntityIterableWrapper
import java.util.concurrent.locks.ReentrantLock
import javax.ws.rs.core.MediaType
import jetbrains.charisma.event.InMemoryEventType
import jetbrains.charisma.eventSource.eventSourceBus
import jetbrains.charisma.eventSource.omitEventNames
import jetbrains.charisma.main.component1
import jetbrains.charisma.main.component2
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.getAsIssue
import jetbrains.charisma.persistent.queries.YouTrackTransientQueryEngine
import jetbrains.charisma.smartui.content.Timings
import jetbrains.dnq.lang.asPersistentClass
import jetbrains.exodus.core.dataStructures.persistent.Persistent23TreeMap
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.PersistentStoreTransaction
import jetbrains.exodus.entitystore.iterate.PropertyValueIterable
import jetbrains.exodus.query.PropertyEqual
import jetbrains.exodus.query.TreeKeepingEntityIterable
import jetbrains.exodus.query.metadata.PropertyType
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.xodus.lang.get
import jetbrains.youtrack.api.events.IssueSubscriptionContainer
import jetbrains.youtrack.api.webr.transactionalInScope
import jetbrains.youtrack.event.gaprest.impl.issueActivitiesProvider
import jetbrains.youtrack.event.issue.ActivityEvent
import jetbrains.youtrack.event.issue.EntityRemovedActivity
import jetbrains.youtrack.event.issue.EntityRemovedTarget
import jetbrains.youtrack.event.issue.IssueEvent
import jetbrains.youtrack.event.issue.MessageEvent
import jetbrains.youtrack.event.liveupdate.*
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl
import jetbrains.youtrack.event.persistent.EntityRemovedDTO
import jetbrains.youtrack.event.persistent.EventConsumerListener
import jetbrains.youtrack.event.persistent.EventMethods
import jetbrains.youtrack.event.persistent.InMemoryEvent
import jetbrains.youtrack.event.persistent.InMemoryEventSequenceType
import jetbrains.youtrack.event.persistent.IssueEventDTO
import jetbrains.youtrack.event.persistent.MessageDTO
import jetbrains.youtrack.event.persistent.PingHandler
import jetbrains.youtrack.event.rollback.CategorizableEvent
import jetbrains.youtrack.event.rollback.NonPropertyEvent
import jetbrains.youtrack.event.rollback.SingleEvent
import jetbrains.youtrack.event.rollback.eventRollbackService
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdUser
import kotlin.concurrent.withLock
import kotlinx.dnq.toXd
import kotlinx.dnq.util.entityType
import kotlinx.dnq.util.getDBName
import org.glassfish.jersey.media.sse.OutboundEvent
import org.springframework.stereotype.Component
import webr.framework.controller.WebLocalScope

@Component("issueListenerContainer")
class IssueListenerContainer : EventConsumerListener, IssueSubscriptionContainer {
  /**
   * Every write in this class takes `lock`, calls beginWrite and then endWrite, so concurrent
   * registrations and removals cannot overwrite each other; reads use beginRead snapshots and
   * never wait for the lock.
   */
  internal val issueToListener = Persistent23TreeMap<EntityWrapper, IssueEventListener>()
  /**
   * Looked up from the ServiceLocator on every access instead of being stored in a field.
   */
  val queryEngine: YouTrackTransientQueryEngine
    get() = ServiceLocator.getBean("queryEngine") as YouTrackTransientQueryEngine
  private val lock = ReentrantLock()

  /**
   * Built from a snapshot taken at the moment of the call, so listeners added or removed later are
   * not reflected in the returned collection.
   */
  override val pingHandlers: Collection<PingHandler>
    get() {
      val snapshot = issueToListener.beginRead()
      return snapshot.map { it.value }
    }

  /**
   * Events are handled only when their context resolves to a web container; in every other case
   * control falls through to the final debug message.
   */
  override fun invoke(event: InMemoryEvent) {
    event.context?.let { context ->
      WebLocalScope.CONTAINER_HOLDER.get(context)?.let { container ->
        val payload = event.payload
        liveUpdateLog.debug { "Handle issue live update event ${payload?.javaClass?.simpleName ?: "???"} for domain ${getDomain(context)}" }
        val timings = Timings()
        transactionalInScope(container) {
          timings.checkpoint("txn")
          // The snapshot is taken inside the transaction, so a subscription registered after this
          // point does not receive this event.
          val issuesSnapshot = issueToListener.beginRead()
          // Holds the listener returned by apply when one exists for the issue; it is null for
          // ignored properties, unknown payload types or issues nobody listens to.
          val listener: IssueEventListener? = when (payload) {
            is MessageDTO -> {
              val transientIssue = issue(payload)
              issuesSnapshot[transientIssue]?.apply {
                val asIssue = transientIssue.getAsIssue()
                this.writeIssueMsg(asIssue, payload.author.toTransientEntity(transientEntityStore)) {
                  createChunk(it, MessageEvent(
                    asIssue,
                    payload.messages
                  )
                  )
                }
              }
            }
            is IssueEventDTO -> {
              val ape = persistentEvent(payload)
              // Events whose member name is in IGNORED_PROPERTIES produce no output and leave
              // `listener` null, so closeIfEmpty is skipped for them.
              val prop = ape["memberName"] as String?
              if (prop in IGNORED_PROPERTIES) {
                null
              } else {
                val transientIssue = issue(payload)
                issuesSnapshot[transientIssue]?.apply {
                  // One persistent event may expand into several categorizable events through a
                  // rollback multiplier, and each one is wrapped and written as a separate chunk.
                  for (categorizableEvent in this@IssueListenerContainer.createEvents(
                    payload.type,
                    transientIssue,
                    ape,
                    prop
                  )) {
                    val proxyEvent = categorizableEvent.category.createProxyEvent(categorizableEvent)
                    val activity = issueActivitiesProvider.wrapEvent(proxyEvent)
                    val asIssue = transientIssue.getAsIssue()
                    this.writeForIssue(asIssue, proxyEvent) {
                      createChunk(it, ActivityEvent(
                        asIssue,
                        activity
                      )
                      )
                    }
                  }
                }
              }
            }
            is EntityRemovedDTO -> {
              val transientIssue = issue(payload)
              issuesSnapshot[transientIssue]?.apply {
                val asIssue = transientIssue.getAsIssue()
                val removeAuthor = payload.removeAuthor()
                // Carries both the target's author and the remover as users, together with the
                // creation and removal timestamps taken from the DTO.
                this.writeForIssueRemovedEntity(asIssue, removeAuthor.toXd<XdUser>(), payload) {
                  createChunk(it, ActivityEvent(
                    asIssue,
                    EntityRemovedActivity(
                      EntityRemovedTarget(payload.target.toString(),
                                          XodusDatabase.wrap(User::class.java, payload.targetAuthor()),
                                          payload.created),
                      payload.category,
                      XodusDatabase.wrap(User::class.java, removeAuthor),
                      payload.timestamp,
                      asIssue))
                  )
                }
              }
            }
            else -> null
          }
          // Runs after the writes so that a listener left with no subscriptions is removed from
          // the registry.
          if (listener != null) {
            this.closeIfEmpty(listener)
          }
          timings.checkpoint("handle")
        }
        liveUpdateLog.debug { "Done, txn open: ${timings["txn"]}, handle: ${timings["handle"]}" }
        return
      }
    }
    liveUpdateLog.debug { "Context is null" }
  }

  /**
   * The registration runs inside the callback given to createTicket, so it happens when the bus
   * invokes that callback and not when the ticket string is returned.
   */
  override fun createEventSourceTicket(issue: TransientEntity, user: TransientEntity): String = eventSourceBus.createTicket { output, uriInfo, id ->
    lock.withLock {
      val map = issueToListener.beginWrite()
      val listener = map.getOrCreateListener(issue)
      listener.addSubscription(
        user, IssueSubscription(output,
                                this@IssueListenerContainer,
                                uriInfo.omitEventNames, id,
                                issue,
                                user)
      )
      // Publishes the change; snapshots taken by beginRead before this point still see the old
      // map.
      map.endWrite()
    }
  }

  /**
   * Listeners of the given store are removed under the lock but closed only after it is released,
   * and a failure while closing one listener is logged without stopping the others.
   */
  internal fun close(store: TransientEntityStore) {
    val listeners = HashSet<IssueEventListener>()
    lock.withLock {
      val map = issueToListener.beginWrite()
      for (entry in map) {
        if ((entry.key as EntityWrapper).entity.store == store) {
          map.remove(entry.key)
          listeners.add(entry.value)
        }
      }
      map.endWrite()
    }
    for (listener in listeners) {
      try {
        listener.close()
      } catch (t: Throwable) {
        liveUpdateLog.error(t) { "Exception while closing listener for sprint ${listener.issue.toIdString()} and store ${store.persistentStore.location} " }
      }
    }
  }

  /**
   * A cheap check without the lock comes first, so a listener that still has subscriptions never
   * takes the lock.
   */
  private fun closeIfEmpty(listener: IssueEventListener) {
    if (listener.map.beginRead().size() > 0) {
      return
    }
    lock.withLock {
      val map = issueToListener.beginWrite()
      // re-check under the lock: a subscription may have been added meanwhile, or the issue may
      // have a newer listener
      if (listener.map.beginRead().size() == 0 && map.get(EntityWrapper(listener.issue)) === listener) {
        map.remove(EntityWrapper(listener.issue))
      }
      map.endWrite()
    }
  }

  /**
   * A new listener is stored under `issue.wrapped`; when one already exists, assertStores checks
   * it against the requested issue before that listener is reused.
   */
  private fun Persistent23TreeMap.MutableMap<EntityWrapper, IssueEventListener>.getOrCreateListener(issue: TransientEntity): IssueEventListener {
    val listener = this[issue]
    if (listener == null) {
      val issueEventListener = IssueEventListener(this@IssueListenerContainer, issue)
      this.put(issue.wrapped, issueEventListener)
      return issueEventListener
    }
    assertStores(listener.issue, issue)
    return listener
  }

  /**
   * Each chunk is JSON; the event name is set only when the subscription did not ask to omit
   * names, so SSE clients receive unnamed events otherwise.
   */
  private fun createChunk(subscription: IssueSubscription, event: IssueEvent): OutboundEvent = with(OutboundEvent.Builder()) {
    this.mediaType(MediaType.APPLICATION_JSON_TYPE)
    if (!subscription.omitEventNames) {
      this.name(event.eventType)
    }
    this.data(event.javaClass, event)
    this.build()
  }

  /**
   * Returns the member name captured at construction instead of reading it from the event entity
   * again.
   */
  private class NonPropertyEventCachedMemberName(pEvent: Entity, val name: String?) : NonPropertyEvent(pEvent) {
    override fun getMemberName(): String? = this.name
  }

  /**
   * Chooses one of four paths: a null member gives one non-property event, a member matched by a
   * multiplier returns that multiplier's events unchanged, MODIFY_PROPERTY rebuilds the values,
   * and anything else gives a non-property event with the name. A project is set only on the last
   * two paths.
   */
  private fun createEvents(
    type: InMemoryEventType, issue: Entity, event: Entity, memberName: String?
  ): Iterable<CategorizableEvent> {
    if (memberName ==null) {
      return listOf(NonPropertyEventCachedMemberName(
        event, null
      )
      )
    }

    val multipliers = eventRollbackService.multipliers
    for (multiplier in multipliers) {
      if (multiplier.matchedMember == memberName) {
        return multiplier.multiply(event)
      }
    }

    val list: List<SingleEvent> =
      if (type == InMemoryEventType.MODIFY_PROPERTY) {
        val eventClazz = event.asPersistentClass() as AbstractPersistentEventImpl
        // walk the property history backwards from the current value down to this event
        var newV = getProperty(eventClazz, event, memberName)
        var oldV: Any? = null
        val before = System.nanoTime()
        // Events arrive newest first, which the backward walk below depends on.
        val events = getReversedPropEvents(DnqUtils.getCurrentTransientSession(), memberName, issue)
        val elapsed = System.nanoTime() - before
        // Only slow lookups above nanosSlowQuery are logged, with the elapsed time formatted by
        // Timings.
        if (elapsed > nanosSlowQuery) {
          liveUpdateLog.debug { "Getting events for $issue and property $memberName took ${Timings.formatNanos(elapsed)}" }
        }
        // Example: current value "C", history e3 (B to C) then e2 (A to B), target e2. At e3, oldV
        // becomes C and newV becomes B; at e2, oldV becomes B and newV becomes A, and the loop
        // stops. So newV ends as the value before the event and oldV as the value after it. An
        // empty history leaves oldV null.
        for (currentEvent in events) {
          oldV = newV
          newV = unwind(eventClazz, currentEvent, oldV)
          if (currentEvent.id == event.id) {
            break
          }
        }
        listOf(SingleEvent.propertyEventFromAPE(event, memberName, newV, oldV, null))
      } else {
        listOf(NonPropertyEventCachedMemberName(
          event, memberName
        )
        )
      }

    // The issue's project is copied onto every produced event and stays null when the issue has no
    // project.
    val project = issue.getAsIssue().project?.entity
    for (singleEvent in list) {
      singleEvent.project = project
    }
    return list
  }

  /**
   * Blob-backed properties are read as strings so that unwind can decode delta blobs against them.
   */
  private fun getProperty(
    receiver: AbstractPersistentEventImpl, event: Entity, prop: String
  ): Any? {
    val target = receiver.getTarget(event)
    return if (isBlobProperty(target, prop)) {
      PrimitiveAssociationSemantics.getBlobAsString(target, prop)
    } else {
      target[prop]
    }
  }

  /**
   * For issues the description or any TEXT-typed property counts as a blob; for IssueWorkItem,
   * description; for comments, text; every other type counts as none.
   */
  private fun isBlobProperty(
    target: Entity, prop: String
  ): Boolean = when (target.type) {
    XdIssue.entityType -> prop == XdIssue::description.getDBName(XdIssue::class.entityType) ||
        DnqUtils.getModelMetaData().getEntityMetaData(XdIssue.entityType)?.getPropertyMetaData(prop)?.type == PropertyType.TEXT
    "IssueWorkItem" -> prop == "description"
    XdIssueComment.entityType -> prop == XdIssueComment::text.getDBName(XdIssueComment::class.entityType)
    else -> false
  }


  /**
   * An event without a delta blob stores its old value directly; with a delta, a String value is
   * decoded back to its previous state, and any other value passes through unchanged.
   */
  private fun unwind(
    receiver: AbstractPersistentEventImpl,
    currentEvent: Entity,
    newValue: Any?
  ): Any? {
    val propBlob = receiver.getDeltaBlob(currentEvent)
    return if (propBlob == null) {
      receiver.getOldPropertyDirectly(currentEvent)
    } else if (newValue is String) {
      receiver.decode(newValue, propBlob, currentEvent)
    } else {
      newValue
    }
  }


  /**
   * The sequence type picks the strategy: null and ERROR give an empty history, DEFAULT and
   * ONLY_IMPORTED use the indexed fast path with different event type ids, and LAYERED and
   * SEQUENTIAL_IMPORTED_REAL run a query and reverse it in memory.
   */
  private fun getReversedPropEvents(session: TransientStoreSession, prop: String, issue: Entity): Iterable<Entity> =
    with(queryEngine) {
      EventMethods.getAllPersistentEventsDirect(issue, null).let { (events, sequence) ->
        val iterable: Iterable<Entity> = when (sequence) {
          null -> emptyList<Entity>()
          // The fast path returns raw persistent entities, so they are wrapped into the current
          // transient session and reversed.
          InMemoryEventSequenceType.DEFAULT -> (session.persistentTransaction as PersistentStoreTransaction).let { txn ->
            session.asReversedTransientList(getPropEventsFast(txn,
                                                              events,
                                                              memberNamePropertyId,
                                                              persistentEventType,
                                                              prop))
          }

          InMemoryEventSequenceType.ERROR -> emptyList<Entity>()
          InMemoryEventSequenceType.LAYERED -> getPropEventsDefault(events, prop).toMutableList().apply { reverse() }
          InMemoryEventSequenceType.SEQUENTIAL_IMPORTED_REAL -> getPropEventsDefault(events, prop).toMutableList().apply { reverse() }
          InMemoryEventSequenceType.ONLY_IMPORTED -> (session.persistentTransaction as PersistentStoreTransaction).let { txn ->
            session.asReversedTransientList(getPropEventsFast(txn,
                                                              events,
                                                              memberNamePropertyId,
                                                              importedPersistentEventType,
                                                              prop))
          }
        }
        iterable
      }
    }

  /**
   * Keeps only the issue's events whose memberName equals propValue, either by intersecting with
   * the property-value iterable or by a lazy filter over the issue's events.
   */
  private fun getPropEventsFast(
    txn: PersistentStoreTransaction,
    events: Iterable<Entity>,
    propId: Int,
    typeId: Int,
    propValue: String
  ): Iterable<Entity> {
    val left = ((events as TreeKeepingEntityIterable).instantiate() as PersistentEntityIterableWrapper).source
    val right = PropertyValueIterable(txn, typeId, propId, propValue)
    val store = left.store
    val propIndex = store.entityIterableCache.putIfNotCached(right)
    // small uncached sets are filtered in memory instead of building the property index
    return if (propIndex.isCachedInstance || left.getRoughSize() > 200) {
      left.intersect(right)
    } else {
      object : Iterable<Entity> {
        override fun iterator(): Iterator<Entity> = object : Iterator<Entity> {
          private val itr: Iterator<Entity> = left.iterator()
          // null means the next match has not been looked for yet, true means it is buffered in
          // nextElement, and false means the source is exhausted.
          private var hasNext: Boolean? = null
          private var nextElement: Entity? = null
          override fun hasNext(): Boolean = hasNext ?: run {
            hasNext = false
            while (itr.hasNext()) {
              val next = itr.next()
              if (next.getProperty("memberName") == propValue) {
                nextElement = next
                hasNext = true
                break
              }
            }
            hasNext!!
          }

          override fun next(): Entity {
            if (hasNext == null) {
              hasNext()
            }
            if (hasNext!!) {
              // Resetting to null makes the following hasNext call search again from where the
              // source iterator stopped.
              hasNext = null
              return nextElement!!
            } else {
              throw NoSuchElementException()
            }
          }
        }
      }
    }
  }

  /**
   * Queries every AbstractPersistentEvent with the given memberName and intersects the result with
   * the issue's events.
   */
  private fun getPropEventsDefault(events: Iterable<Entity>, prop: String): Iterable<Entity> = QueryOperations.intersect(events,
                                                                                                               QueryOperations.query<Entity>(
                                                                                                                 "AbstractPersistentEvent",
                                                                                                                 PropertyEqual(
                                                                                                                   "memberName",
                                                                                                                   prop
                                                                                                                 )))

  /**
   * Each base entity is wrapped by newEntity in this session, then the list is reversed so
   * createEvents walks from the latest change backwards.
   */
  private fun TransientStoreSession.asReversedTransientList(receiver: Iterable<Entity>): Iterable<Entity> {
    val transientChanges = arrayListOf<Entity>()
    for (base in receiver) {
      transientChanges += this.newEntity(base)
    }
    transientChanges.reverse()
    return transientChanges
  }

  companion object {
    /**
     * Member names listed here are dropped in invoke before any event is built or written.
     */
    val IGNORED_PROPERTIES = setOf("duplicateCluster")
  }
}
