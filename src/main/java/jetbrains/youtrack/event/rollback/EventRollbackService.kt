/*
 * Rebuilds an issue's event history from newest to oldest out of its persistent event entities,
 * rolling per-entity snapshots back from the current values so each emitted property event
 * reflects the change it undoes. Each public reconstruction method returns a lazy Iterable whose
 * iterator walks the reversed persistent events, skips events whose target no longer resolves,
 * turns property changes into events through snapshot rollback and wraps other events as
 * NonPropertyEvent. Snapshots and the tracked project live inside one iterator, so events must be
 * consumed in order, and a new iterator starts again from current values. When a project-category
 * event removed a link, that removed entity becomes the project stamped onto older
 * custom-field-category events.
 */
package jetbrains.youtrack.event.rollback

import jetbrains.dnq.lang.asPersistentClass
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.query.And
import jetbrains.exodus.query.PropertyEqual
import jetbrains.exodus.query.PropertyRange
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.xodus.lang.get
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.events.EventSelector
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl
import jetbrains.youtrack.event.persistent.EventMethods
import jetbrains.youtrack.event.persistent.XdEventType
import mu.KLogging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("eventRollbackService")
class EventRollbackService: IEventRollbackService {

    /**
     * Matched against each persistent event's memberName; the first multiplier whose matchedMember
     * equals it replaces that event with its own events.
     */
    @Autowired
    lateinit var multipliers: Collection<EventMultiplier>

    /**
     * Looked up from the ServiceLocator on every call rather than held in a field.
     */
    private fun getProjectCategory() = ServiceLocator.getBean("projectCategory") as EventCategory

    private fun getFieldCategory() = ServiceLocator.getBean("customFieldCategory") as EventCategory

    override fun reconstructInMemoryReversedEvents(issue: Entity): Iterable<Event> = reconstructInMemoryReversedEvents(EventSelector(issue))

    /**
     * Each iterator() call creates its own snapshots, pending state and project tracking, so two
     * iterations over the result share nothing and each starts from the current values.
     */
    fun reconstructInMemoryReversedEvents(selector: EventSelector): Iterable<Event> {
        // The time window only picks the events returned: the snapshots start from the current
        // values, so every newer event must be rolled back too.
        val customNode = selector.getNode()

        // Persistent events of the issue, newest first, narrowed by the selector's node when it
        // gives one.
        val reversedTailSequence = EventMethods.getAbstractPersistentEventsReversed(selector.issue, customNode)

        return object : Iterable<Event> {
            override fun iterator() = object : Iterator<Event> {
                private val persistentIt = reversedTailSequence.iterator()
                private var multiplierIt: Iterator<Event>? = null

                private val snapshots: MutableMap<Entity, EntityPropertiesHistorySnapshot> = HashMap<Entity, EntityPropertiesHistorySnapshot>()
                // Starts at the issue's current project and moves to older projects as project
                // changes are rolled back; an issue without a project makes iterator() throw.
                private var actualProject: Entity? = selector.issue.getLink("project") ?: throw RuntimeException("Issue with undefined project")

                private var nextPersistentEvent: Entity? = null
                // The newer event emitted last, compared with each new pending event to detect
                // timestamps running the wrong way.
                private var lastProcessedEvent: Entity? = null

                // Repeated calls do not advance while a pending event exists and its multiplier,
                // if any, still has events.
                override fun hasNext(): Boolean {
                    val nextPersistentEvt = nextPersistentEvent
                    val multiplierIter = multiplierIt
                    // A new persistent event is fetched only when none is pending or the current
                    // multiplier has run dry; while a multiplier still has events, they are
                    // emitted before the next persistent event is fetched.
                    if (nextPersistentEvt == null || multiplierIter != null && !multiplierIter.hasNext()) {
                        multiplierIt = null
                        // a multiplied event is replaced by its events, the oldest one too
                        nextPersistentEvent = null
                        // Events whose target resolves to null are skipped; null here means the
                        // persistent sequence is used up.
                        val nextConsistentEvent = findNextConsistentEvent(persistentIt)
                        if (nextConsistentEvent != null) {
                            val memberName = nextConsistentEvent.get("memberName")
                            val multiplier = multipliers.firstOrNull { it.matchedMember == memberName }
                            val multiplyIt = multiplier?.multiply(nextConsistentEvent)?.iterator()
                            // With no matching multiplier, multiplyIt is null and the event is
                            // kept as is; a multiplier that yields nothing drops the event, and
                            // hasNext recurses to fetch the following one.
                            if (multiplyIt == null || multiplyIt.hasNext()) {
                                nextPersistentEvent = nextConsistentEvent
                                warnAboutOrderViolation(nextPersistentEvent, lastProcessedEvent)
                                multiplierIt = multiplyIt
                            } else
                                return hasNext()
                        }
                    }
                    return nextPersistentEvent != null
                }

                override fun next(): Event {
                    if (!hasNext()) throw NoSuchElementException()
                    // Multiplied events stand for their persistent event; only a persistent event
                    // without a multiplier is turned into its own event.
                    val result = multiplierIt?.next() ?: run {
                        // Only this branch rolls a snapshot back, so each unmultiplied persistent
                        // event is consumed exactly once here.
                        val result = constructEvent(nextPersistentEvent!!, snapshots)
                        // A project change read backwards means every older custom-field event
                        // belongs to the project the issue left, which is the removed link.
                        tryToExtractOldProject(result)?.let { actualProject = it } // capture next project value

                        lastProcessedEvent = nextPersistentEvent
                        // Clearing the pending event makes the next hasNext fetch a new persistent
                        // event; on the multiplier path it stays set until the multiplier runs
                        // dry.
                        nextPersistentEvent = null

                        result
                    }

                    // Custom-field events get the project that was in effect at their point in the
                    // reversed walk; the cast assumes events of that category are SingleEvent.
                    if (getFieldCategory().match(result)) {
                        (result as SingleEvent).setProject(actualProject)
                    }

                    return result
                }
            }
        }.asSequence().filter { (selector.from == null || it.timestamp >= selector.from!!) && (selector.till == null || it.timestamp < selector.till!!) }.asIterable()
    }

    /**
     * Yields events newest first, stopping at the first consistent persistent event whose localId
     * is below fromId, and then keeps only events by author whose getId() is at most toId. ADD
     * events are expanded into per-property events before the ADD itself.
     */
    override fun reconstructInMemoryReversedRealEvents(issue: Entity, fromId: Long, toId: Long, author: Entity): Iterable<Event> {
        // NOTE: events will be reversed
        val reversedTailSequence = QueryOperations.reverse(EventMethods.getPersistentEventsDirect(issue, null))

        //NOTE: it is important to take _all_ events because snapshot built over all events
        val allEvents = object : Iterable<Event> {
            override fun iterator(): Iterator<Event> {
                return object : Iterator<Event> {

                    private val snapshots: MutableMap<Entity, EntityPropertiesHistorySnapshot> = HashMap<Entity, EntityPropertiesHistorySnapshot>()
                    /**
                     * A second ADD for a target already expanded becomes a CorruptedEvent instead
                     * of being expanded again.
                     */
                    private val entitiesWithProcessedAddEvent = HashSet<EntityId>()
                    private var actualProject: Entity? = issue.getLink("project")
                        ?: throw RuntimeException("Issue with undefined project")
                    private val persistentIt = reversedTailSequence.iterator()

                    /**
                     * While this iterator is set, hasNext answers true without touching the
                     * persistent sequence, and next drains it before reading another persistent
                     * event.
                     */
                    private var addEventMultiplyIterator: Iterator<SingleEvent>? = null
                    /**
                     * The ADD event being expanded, held back so it can be emitted after its
                     * property events.
                     */
                    private var unprocessedAddEvent: Entity? = null
                    private var lastProcessedEvent: Entity? = null
                    private var nextPersistentEvent: Entity? = null

                    override fun hasNext(): Boolean {
                        if (addEventMultiplyIterator != null)
                            return true
                        if (nextPersistentEvent == null)
                            nextPersistentEvent = findNextConsistentEvent(persistentIt)
                        // Example: localIds 120, 105, 99, 130 with fromId 100 yield 120 and 105,
                        // then stop at 99, so 130 is never read.
                        return nextPersistentEvent?.let { it.id.localId >= fromId } ?: false
                    }

                    /**
                     * Once the property events run out, the held ADD event itself is emitted as a
                     * NonPropertyEvent and becomes the last processed event.
                     */
                    private fun nextMultiplied(): SingleEvent {
                        val iterator = addEventMultiplyIterator!!
                        return when {
                            iterator.hasNext() -> iterator.next()
                            else -> {
                                addEventMultiplyIterator = null
                                val result = NonPropertyEvent(unprocessedAddEvent!!)
                                lastProcessedEvent = unprocessedAddEvent
                                unprocessedAddEvent = null
                                result
                            }
                        }
                    }

                    override fun next(): Event {
                        if (!hasNext()) throw NoSuchElementException()

                        val result = when {
                            addEventMultiplyIterator != null -> nextMultiplied()
                            // An ADD is recognised by its type link being the XdEventType.ADD
                            // entity.
                            nextPersistentEvent?.getLink("type") == XdEventType.ADD.entity -> {
                                val target = (nextPersistentEvent!!.asPersistentClass() as AbstractPersistentEventImpl).getTarget(nextPersistentEvent!!)
                                when {
                                    // The duplicate is logged and emitted as a CorruptedEvent; the
                                    // target is not expanded again.
                                    entitiesWithProcessedAddEvent.contains(target.id) -> CorruptedEvent(nextPersistentEvent!!).also {
                                        logger.warn { "Skip event duplicate ${DebugInfoMethods.toDebugString(it)}" }
                                    }
                                    else -> {
                                        entitiesWithProcessedAddEvent.add(target.id)
                                        // The multiplier iterator is created before
                                        // nextMultiplied, which emits its first event at once.
                                        addEventMultiplyIterator = createAddEventIterator(target)
                                        unprocessedAddEvent = nextPersistentEvent
                                        nextMultiplied()
                                    }
                                }
                            }
                            else -> {
                                // Order checking and lastProcessedEvent updates happen only for
                                // ordinary events; ADD events set lastProcessedEvent only once
                                // fully emitted.
                                warnAboutOrderViolation(nextPersistentEvent, lastProcessedEvent)

                                val result = constructEvent(nextPersistentEvent!!, snapshots)
                                tryToExtractOldProject(result)?.let { actualProject = it } // capture next project value

                                lastProcessedEvent = nextPersistentEvent
                                result
                            }
                        }.apply {
                            // Runs after every branch; an ADD event is already kept in
                            // unprocessedAddEvent, so clearing moves the walk past it.
                            nextPersistentEvent = null
                        }

                        // Same project stamping as for the selector-based reconstruction.
                        if (getFieldCategory().match(result)) {
                            (result as SingleEvent).setProject(actualProject)
                        }

                        return result
                    }

                    /**
                     * Shares the target's snapshot from the snapshots map, so the property events
                     * reflect every newer change already rolled back on that target.
                     */
                    private fun createAddEventIterator(target: Entity): Iterator<SingleEvent> {
                        val snapshot = snapshots.getOrPut(target, { EntityPropertiesHistorySnapshot(target) })
                        return AddEventMultiplyIterator(nextPersistentEvent!!, snapshot)
                    }
                }
            }
        }

        // Filters allEvents lazily by author and toId while still pulling every event through the
        // inner iterator, which keeps the snapshots rolled back in full order.
        return object : Iterable<Event> {
            override fun iterator(): Iterator<Event> = object : Iterator<Event> {

                private val itr = allEvents.iterator()

                // Null means no look-ahead has been done; true or false caches the result until
                // next consumes it.
                private var hasNextFlag: Boolean? = null
                private var nextElement: Event? = null

                override fun next(): Event {
                    // Lets next work without a prior hasNext call by doing the look-ahead itself.
                    if (hasNextFlag == null)
                        hasNext()

                    hasNextFlag?.let {
                        if (!it)
                            throw NoSuchElementException()

                        hasNextFlag = null

                        return nextElement!!
                    }

                    // Not reached, since hasNext always leaves the flag non-null.
                    throw AssertionError()
                }

                override fun hasNext(): Boolean {
                    if (hasNextFlag == null) {
                        hasNextFlag = false
                        while (itr.hasNext()) {
                            val next = itr.next()
                            // Events that fail the test are consumed and dropped, so the
                            // underlying snapshots still advance past them.
                            if (next.getAuthor() == author && next.getId() <= toId) {
                                nextElement = next
                                hasNextFlag = true
                                break
                            }
                        }
                    }

                    return hasNextFlag ?: false
                }
            }
        }
    }

    /**
     * Emits one event per persistent change of memberName, newest first, then a single
     * PropertyInitialEvent. If no change was read or no snapshot was made for the issue itself,
     * the initial value is null.
     */
    override fun reconstructInMemoryReversedEvents(issue: Entity, memberName: String): Iterable<Event> {
        val reversedTailSequence = EventMethods.getAbstractPersistentEventsReversed(issue, PropertyEqual("memberName", memberName))

        return object : Iterable<Event> {
            override fun iterator() = object : Iterator<Event> {
                private val persistentIt = reversedTailSequence.iterator()
                private var eventOnIssueCreation: Event? = null
                private val snapshots = HashMap<Entity, EntityPropertiesHistorySnapshot>()

                // The persistent events are followed by exactly one initial event; once it is
                // built, iteration ends.
                override fun hasNext() = persistentIt.hasNext() || eventOnIssueCreation == null

                override fun next(): Event {
                    if (!hasNext()) throw NoSuchElementException()

                    return when {
                        persistentIt.hasNext() -> constructEvent(persistentIt.next(), snapshots)
                        else -> {
                            // After every change is rolled back, the issue's snapshot holds the
                            // value the property had before its first recorded change.
                            val initPropertyValue = snapshots[issue]?.getProperty(memberName)
                            PropertyInitialEvent(issue, memberName, initPropertyValue).also {
                                eventOnIssueCreation = it
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * One issue snapshot is rolled back through the events newest first inside the filter; events
     * whose rollback gives a CorruptedEvent are returned.
     */
    override fun findCorruptedPersistentEvents(issue: Entity): Iterable<Entity> {
        val issueSnapshot = EntitySnapshot(issue)
        return EventMethods
                .getAbstractPersistentEventsReversed(issue, null)
                .filter { issueSnapshot.rollback(it) is CorruptedEvent }
    }

    /**
     * Returns the link value of memberName as it stood at timestamp by rolling back every change
     * made after it. Example: timestamp 1000 rolls back changes stamped 1001 and later, while a
     * change at exactly 1000 stays applied.
     */
    fun getIssueCustomFieldHistoryValue(issue: Entity, memberName: String, timestamp: Long): Iterable<EntityId> {
        val linkSnapshot = LinkSnapshot(issue, memberName)
        // Long.MAX_VALUE asks for the current value and also keeps timestamp + 1 from overflowing.
        if (timestamp < Long.MAX_VALUE) {
            val node = And(PropertyEqual("memberName", memberName),
                    PropertyRange("timestamp", timestamp + 1, Long.MAX_VALUE))
            EventMethods.getAbstractPersistentEventsReversed(issue, node).forEach {
                linkSnapshot.rollback(it)
            }
        }
        return linkSnapshot.value
    }

    /**
     * Property changes are rolled back on their target's snapshot, created on first use, and the
     * snapshot produces the event; calls must come newest first for each target.
     */
    private fun constructEvent(pEvent: Entity, snapshots: MutableMap<Entity, EntityPropertiesHistorySnapshot>): CategorizableEvent {
        val pEventImpl = pEvent.asPersistentClass() as AbstractPersistentEventImpl
        return when {
            pEventImpl.isPropertyChange(pEvent) -> {
                val target = pEventImpl.getTarget(pEvent)
                val snapshot = snapshots.getOrPut(target, { EntityPropertiesHistorySnapshot(target) })
                snapshot.rollback(pEvent)
            }
            else -> NonPropertyEvent(pEvent)
        }
    }

    /**
     * Only a non-property project-category event with at least one removed link gives a result,
     * the first removed link.
     */
    private fun tryToExtractOldProject(event: Event): Entity? = when {
        !event.isPropertyChange() && getProjectCategory().match(event) && event.getRemovedLinks().iterator().hasNext() -> event.getRemovedLinks().first()
        else -> null
    }

    /**
     * An event is consistent when its target still resolves.
     */
    private fun checkConsistency(pEvent: Entity): Boolean =
        (pEvent.asPersistentClass() as AbstractPersistentEventImpl).getNullableTarget(pEvent) != null

    /**
     * Returns the next consistent event, skipping any others, or null when the iterator ends.
     */
    private fun findNextConsistentEvent(iterator: Iterator<Entity>): Entity? {
        var consistentEvent: Entity? = null
        do {
            if (!iterator.hasNext()) break
            val nextPersistentEvent = iterator.next()
            consistentEvent = if (checkConsistency(nextPersistentEvent)) nextPersistentEvent else null
        } while (consistentEvent == null)
        return consistentEvent
    }

    /**
     * Logs an error when the event about to be emitted is stamped later than the one emitted
     * before it; reconstruction continues.
     */
    private fun warnAboutOrderViolation(olderEvent: Entity?, newerEvent: Entity?) {
        if (olderEvent != null && newerEvent != null) {
            val olderTimestamp = olderEvent.timestamp()
            val newerTimestamp = newerEvent.timestamp()
            if (olderTimestamp > newerTimestamp) {
                val olderEventInfo = DebugInfoMethods.toDebugString(olderEvent)
                val newerEventInfo = DebugInfoMethods.toDebugString(newerEvent)
                logger.error { "In memory event reconstruction detected order violation, event $olderEventInfo follows after $newerEventInfo" }
            }
        }
    }

    /**
     * An event without a timestamp makes the order check throw.
     */
    private fun Entity.timestamp(): Long {
        return this.get("timestamp") as Long? ?: throw RuntimeException("Event ${DebugInfoMethods.toDebugString(this)} has no timestamp")
    }

    /**
     * Supplies the logger used for the duplicate and order warnings.
     */
    companion object : KLogging()

}
