package jetbrains.charisma.eventSource

import org.glassfish.jersey.media.sse.EventOutput
import org.glassfish.jersey.media.sse.OutboundEvent
import org.glassfish.jersey.media.sse.SseFeature
import org.glassfish.jersey.server.ServerProperties
import java.io.EOFException
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.CountDownLatch
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.Configuration
import javax.ws.rs.core.Context
import javax.ws.rs.core.MultivaluedHashMap
import javax.ws.rs.core.StreamingOutput
import javax.ws.rs.core.UriInfo
import javax.ws.rs.ext.MessageBodyWriter
import javax.ws.rs.ext.Providers

/**
 * Opens a ticket of the eventSourceBus as a server-sent event stream: GET eventSource/{ticket}.
 * The HTTP container of this program cannot suspend requests, so the stream is written from the
 * request's own thread, which waits until the stream is closed (by the program, or when a write
 * fails because the client went away): each open stream holds one server thread (the server needs
 * an executor with enough threads).
 */
@Path("eventSource")
class EventSourceResource {
    @Context
    private lateinit var providers: Providers

    @Context
    private lateinit var configuration: Configuration

    @GET
    @Path("{ticket}")
    @Produces(SseFeature.SERVER_SENT_EVENTS)
    fun open(@PathParam("ticket") ticket: String, @Context uriInfo: UriInfo): StreamingOutput {
        // Checked before streaming starts, so an unknown ticket gets a 404 instead of an empty
        // stream.
        if (!eventSourceBus.isKnown(ticket)) throw NotFoundException("No event source $ticket")
        // Looked up once per request, outside the streaming code.
        val writer = providers.getMessageBodyWriter(OutboundEvent::class.java, OutboundEvent::class.java,
                arrayOf(), SseFeature.SERVER_SENT_EVENTS_TYPE)
        return StreamingOutput { out ->
            // The container holds a response back until its buffer is full (or the response ends);
            // an SSE comment that fills it sends the headers now and lets each event go out at once.
            val buffer = configuration.getProperty(ServerProperties.OUTBOUND_CONTENT_LENGTH_BUFFER)?.toString()?.toIntOrNull() ?: 8192
            // With a buffer of 8192 this writes ":" plus 8192 spaces plus two newlines, which is
            // 8195 bytes, just over the buffer. maxOf keeps a negative setting from throwing.
            out.write((":" + " ".repeat(maxOf(buffer, 0)) + "\n\n").toByteArray())
            out.flush()
            val output = StreamEventOutput(out, writer)
            // Blocks this thread until close. If the ticket is gone by now, the response ends
            // right after the padding.
            if (eventSourceBus.open(ticket, uriInfo, output)) output.awaitClose()
        }
    }

    /** An EventOutput that writes each event straight to the response stream. */
    private class StreamEventOutput(private val out: OutputStream, private val writer: MessageBodyWriter<OutboundEvent>) : EventOutput() {
        /**
         * The count drops from 1 to 0 only once, so close may be called any number of times.
         */
        private val closed = CountDownLatch(1)

        override fun write(event: OutboundEvent) {
            // Events written from several threads are serialized so they never interleave on the
            // stream.
            synchronized(this) {
                if (isClosed) throw IOException("Event stream is closed")
                try {
                    writer.writeTo(event, OutboundEvent::class.java, OutboundEvent::class.java, arrayOf(),
                            SseFeature.SERVER_SENT_EVENTS_TYPE, MultivaluedHashMap(), out)
                    // The blank line ends the event, as SSE requires.
                    out.write('\n'.code)
                    out.flush()
                } catch (e: IOException) {
                    // Closed first so that awaitClose returns and the request thread is released.
                    close()
                    // a client that went away is an end of stream to the writers (they log it quietly)
                    throw if (e is EOFException) e else EOFException(e.message).apply { initCause(e) }
                }
            }
        }

        override fun close() = closed.countDown()

        override fun isClosed(): Boolean = closed.count == 0L

        fun awaitClose() = closed.await()
    }
}
