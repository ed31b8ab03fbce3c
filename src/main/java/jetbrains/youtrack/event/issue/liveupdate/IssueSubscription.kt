/*
 * One user's SSE subscription to an issue, writing chunks to a Jersey EventOutput and closing it.
 * Writes are timed only when debug logging is on, and slow ones are logged. Closing swallows
 * expected shutdown errors.
 */
package jetbrains.youtrack.event.issue.liveupdate

import java.io.IOException

import jetbrains.exodus.database.TransientEntity
import jetbrains.youtrack.event.liveupdate.BaseSubscription
import jetbrains.youtrack.event.liveupdate.liveUpdateLog
import jetbrains.youtrack.event.liveupdate.nanosSlowWrite

import org.glassfish.hk2.api.MultiException
import org.glassfish.jersey.media.sse.EventOutput
import org.glassfish.jersey.media.sse.OutboundEvent

class IssueSubscription(
        val output: EventOutput,
        val container: IssueListenerContainer,
        override val omitEventNames: Boolean,
        override val id: String,
        val issue: TransientEntity,
        override val owner: TransientEntity
) : BaseSubscription {

    override val isClosed: Boolean get() = output.isClosed

    /**
     * The log lambda receives the elapsed nanoseconds and runs only for a slow write, so the
     * message is built only when it is needed.
     */
    override fun write(event: OutboundEvent, log: (Long) -> Any) {
        if (liveUpdateLog.isDebugEnabled) {
            val start = System.nanoTime()
            output.write(event)
            val time = System.nanoTime() - start

            // The elapsed time is in nanoseconds and is compared directly with nanosSlowWrite.
            if (time > nanosSlowWrite) {
                liveUpdateLog.debug(log(time).toString())
            }
        } else {
            output.write(event)
        }
    }

    /**
     * Quieting IOException and a lone IllegalStateException lets a loop such as
     * IssueEventListener.close continue past outputs that fail to close.
     */
    override fun close() {
        try {
            output.close()
        } catch (e: IOException) {
            // ignored
        } catch (e: MultiException) {
            // a single IllegalStateException is ignored, anything else is rethrown
            val exs = e.errors
            if (exs.size != 1 || exs[0] !is IllegalStateException) {
                throw e
            }
        }
    }
}
