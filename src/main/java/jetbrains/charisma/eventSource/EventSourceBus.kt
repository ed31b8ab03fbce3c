package jetbrains.charisma.eventSource

import org.glassfish.jersey.media.sse.EventOutput
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.ws.rs.core.UriInfo

/**
 * Server-sent event streams opened by ticket: a request that wants to push events to its client
 * makes a ticket with the code that binds a stream; the client then opens the ticket's stream
 * (GET eventSource/{ticket}, see EventSourceResource), which runs that code with the new stream.
 * A ticket can be opened again (clients reconnect) until it was unused for TICKET_TTL_MS.
 */
class EventSourceBus {
    private class Ticket(val bind: (EventOutput, UriInfo, String) -> Unit) {
        /**
         * Volatile because open writes it on a request thread while createTicket reads it on
         * another.
         */
        @Volatile
        var lastUse: Long = System.currentTimeMillis()
    }

    private val tickets = ConcurrentHashMap<String, Ticket>()

    /** A new ticket; [bind] gets the stream, the request's URI and an id of the stream. */
    fun createTicket(bind: (output: EventOutput, uriInfo: UriInfo, id: String) -> Unit): String {
        val now = System.currentTimeMillis()
        // Expired tickets are removed only here, each time a new ticket is made.
        tickets.values.removeIf { now - it.lastUse > TICKET_TTL_MS }
        // Random, so a ticket cannot be derived from another one.
        val ticket = UUID.randomUUID().toString()
        tickets[ticket] = Ticket(bind)
        return ticket
    }

    fun isKnown(ticket: String): Boolean = tickets.containsKey(ticket)

    /** Runs the ticket's code with a new stream; false for an unknown (or expired) ticket. */
    fun open(ticket: String, uriInfo: UriInfo, output: EventOutput): Boolean {
        val t = tickets[ticket] ?: return false
        t.lastUse = System.currentTimeMillis()
        // Each open gets a fresh stream id, so a reconnect counts as a new stream.
        t.bind(output, uriInfo, UUID.randomUUID().toString())
        return true
    }

    companion object {
        /**
         * One hour: 60 * 60 * 1000 = 3,600,000 ms.
         */
        const val TICKET_TTL_MS: Long = 60 * 60 * 1000L
    }
}

/**
 * One bus for the whole process; tickets are not shared with other servers.
 */
val eventSourceBus = EventSourceBus()

/** The client asked (query parameter omitEventNames=true) for events without an "event:" name line. */
val UriInfo.omitEventNames: Boolean
    get() = queryParameters.getFirst("omitEventNames")?.toBoolean() ?: false
