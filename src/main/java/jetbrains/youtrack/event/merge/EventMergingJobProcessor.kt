/*
 * Runs merge jobs for issue events on one worker thread, each queued with a delay from
 * EventMergeImpl.getTimeToWaitBeforeMerge(). When a new job is queued, the delayed queueing call
 * may return an earlier job. If that earlier job has the same author, it is folded into the new
 * job. If it has a different author, it is given a range id and queued again on its own. On
 * execution, the job rebuilds its event range in memory inside a transaction and passes each
 * resulting merge to every active consumer.
 */
package jetbrains.youtrack.event.merge

import javax.annotation.PostConstruct
import javax.annotation.PreDestroy

import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.persistent.CharismaJob
import jetbrains.charisma.persistent.DefaultExceptionHandler
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.api.events.EventMergeConsumer
import jetbrains.youtrack.event.persistent.XdAbstractEvent
import jetbrains.youtrack.event.rollback.eventRollbackService
import jetbrains.youtrack.persistent.XdIssue

import mu.KLogging

import org.springframework.stereotype.Service

import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor

@Service
@LocalScoped
open class EventMergingJobProcessor : BeanContainerAwareSingleThreadDelegatingJobProcessor("EventMergingJobProcessor") {
    companion object : KLogging()

    @PostConstruct
    fun init() {
        /**
         * The handler is assigned before start() so it is in place when the worker begins running
         * jobs.
         */
        exceptionHandler = DefaultExceptionHandler()
        start()
    }

    @PreDestroy
    override fun finish() {
        super.finish()
    }

    open fun queue(issue: XdIssue, event: XdAbstractEvent, consumers: List<EventMergeConsumer>) {
        queueIn(EventMergingJob(issue, event, consumers), event)
    }

    /**
     * Example: an earlier job by the same author covers events 4..7 and event 10 arrives. The new
     * job takes over start 4 and runs once for 4..10. Consumers get no second onMergeStart call
     * for that chain.
     */
    protected open fun queueIn(newJob: EventMergingJob, event: XdAbstractEvent): Unit = queueIn(newJob, EventMergeImpl.getTimeToWaitBeforeMerge()).let { oldJob ->
        if (oldJob is EventMergingJob) {
            if (oldJob.author != newJob.author) {
                oldJob.id = oldJob.eventsId // make old id "4#10"
                // Only a job that starts a new chain notifies its consumers that merging has
                // begun.
                newJob.onMergeStart(event)
                queue(oldJob)
            } else
                newJob.merge(oldJob)
        } else newJob.onMergeStart(event)
    }

    inner class EventMergingJob(issue: XdIssue, event: XdAbstractEvent, consumers: List<EventMergeConsumer>) : CharismaJob(issue) {
        private val activeConsumers = HashSet<EventMergeConsumer>(consumers)

        /**
         * This moves back to the earliest event when jobs are merged. lastEventId always stays at
         * the event that created this job.
         */
        private var firstEventId = event.id

        private val lastEventId = event.id

        val author = event.author

        val issue = event.issue

        val eventsId get() = "$firstEventId#$lastEventId"

        // events are reconstructed in memory on every iteration
        private val eventMerges: Iterable<EventMerge>
            get() = object : Iterable<EventMerge> {
                // The reconstruction returns the events newest first, so reversed() restores
                // forward order before the merge iterator is built. Since this getter builds a new
                // Iterable each time, every iteration reconstructs the events again.
                override fun iterator(): Iterator<EventMerge> = MergeMethods.createDirectRealEventMergeIterator(
                        eventRollbackService.reconstructInMemoryReversedRealEvents(issue.entity, firstEventId, lastEventId, author.entity).reversed()
                )
            }

        override fun execute() {
            DnqUtils.getTransientStore().transactional {
                var counter = 0
                eventMerges.forEach { merge ->
                    activeConsumers.forEach { consumer -> consumer.onMerge(merge) }
                    counter++
                }
                // Exactly one merge is expected for a range. Consumers still receive all merges,
                // and any other count is only logged.
                if (counter != 1) {
                    logger.warn(warnMessageOf(eventMerges))
                }
            }
        }

        /**
         * Consumers from both jobs are united in the HashSet, so a consumer present in both is
         * called once.
         */
        fun merge(previous: EventMergingJob) {
            firstEventId = previous.firstEventId
            activeConsumers += previous.activeConsumers
        }

        fun onMergeStart(event: XdAbstractEvent) {
            activeConsumers.forEach { consumer -> consumer.onMergeStart(event.entity) }
        }

        private fun warnMessageOf(merges: Iterable<EventMerge>) = StringBuilder("Inaccurate merging job [$firstEventId->$lastEventId]")
                .append(", timeout: ").append(EventMergeImpl.getTimeToWaitBeforeMerge())
                .append(" author: ").append(author.login).append('\n').also {
                    if (merges.none()) {
                        it.append("Contains 0 merges")
                    } else {
                        it.append("Contains more than 1 merges:\n")
                        for ((index, merge) in merges.withIndex()) {
                            it.append("").append(index).append(": ").append((merge as RealEventMerge).toDebugString())
                        }
                    }
                }.toString()
    }
}
