/*
 * Hooks into entity creation so that each newly added real event can be handed to merge consumers.
 * After initialisation it registers a listener on the transient store. For every added event not
 * carrying the system-apply marker, it keeps only consumers enabled for the event's issue and
 * queues the issue, event and those consumers on the merging job processor.
 */
package jetbrains.youtrack.event.merge

import jetbrains.charisma.event.EventMarker
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter
import jetbrains.youtrack.api.events.EventMergeConsumer
import jetbrains.youtrack.event.persistent.XdRealEvent
import jetbrains.youtrack.gaprest.transientEntityStore

import kotlinx.dnq.listener.addListener
import kotlinx.dnq.listener.XdEntityListener

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service

@Service
class EventMergeConsumersService : ServiceLocatorAdapter() {

    @Autowired
    @Qualifier("systemApplyEventMarker")
    private lateinit var systemApplyMarker: EventMarker

    /**
     * Resolved from the ServiceLocator on every access rather than injected once.
     */
    private val eventMergingJobProcessor
        get() = ServiceLocator
            .getBean("eventMergingJobProcessor") as EventMergingJobProcessor

    @Autowired(required = false)
    private var consumers: List<EventMergeConsumer> = listOf()

    override fun onAfterInit() = transientEntityStore.run {
        XdRealEvent.addListener(this, object : XdEntityListener<XdRealEvent> {

            override fun addedSync(added: XdRealEvent) {
                // Events applied by the system marker are skipped, so they never trigger merging.
                if (added.marker != systemApplyMarker.id) {
                    val issue = added.issue
                    val activeWatchers = consumers.filter { it.isEnabled(issue.entity) }
                    if (activeWatchers.isNotEmpty()) {
                        eventMergingJobProcessor.queue(issue, added, activeWatchers)
                    }
                }
            }
        })
    }

    override fun getDependeeNames() = emptyList<String>()

}
