/*
 * Handles a job that threw by logging an error with the job and the throwable; nothing is
 * rethrown.
 */
package jetbrains.charisma.persistent

import mu.KLogging
import webr.framework.controller.Job
import webr.framework.controller.JobExceptionHandler

/** Logs a failed job. */
class DefaultExceptionHandler : JobExceptionHandler {
    companion object : KLogging()

    override fun handle(job: Job, t: Throwable) {
        logger.error(t) { "Job $job failed" }
    }
}
