/*
 * Applies an optional system property override to the merge wait interval when the application
 * starts. It falls back to the current interval when the property is absent or unparsable, and
 * logs rather than rethrows any failure.
 */
package jetbrains.youtrack.event.merge

import jetbrains.youtrack.api.application.AppLifecycleListener

import mu.KLogging

import org.springframework.stereotype.Service

@Service
class EventMergeLifecycleListener: AppLifecycleListener {

    companion object : KLogging() {
        private const val MERGE_JOB_PROCESSOR_TIMEOUT_KEY = "jetbrains.youtrack.event.merge.timeout"
    }

    override fun start() {
        try {
            val defaultMergeInterval = EventMergeImpl.getTimeToWaitBeforeMerge()
            // The current interval is passed as the default, so the result is never null and the
            // non-null assertion cannot fail.
            val newMergeInterval = java.lang.Long.getLong(MERGE_JOB_PROCESSOR_TIMEOUT_KEY, defaultMergeInterval)!!
            EventMergeImpl.setTimeToWaitBeforeMerge(newMergeInterval)
        } catch (e: Throwable) {
            logger.error(e) { "Error parsing $MERGE_JOB_PROCESSOR_TIMEOUT_KEY" }
        }
    }

    override fun stop() {
    }

}
