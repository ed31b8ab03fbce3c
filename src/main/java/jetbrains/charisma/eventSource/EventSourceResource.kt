package jetbrains.charisma.eventSource

import org.glassfish.jersey.media.sse.EventOutput
import org.glassfish.jersey.media.sse.SseFeature
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.Context
import javax.ws.rs.core.UriInfo

/** Opens a ticket of the eventSourceBus as a server-sent event stream: GET eventSource/{ticket}. */
@Path("eventSource")
class EventSourceResource {
    @GET
    @Path("{ticket}")
    @Produces(SseFeature.SERVER_SENT_EVENTS)
    fun open(@PathParam("ticket") ticket: String, @Context uriInfo: UriInfo): EventOutput =
            eventSourceBus.open(ticket, uriInfo) ?: throw NotFoundException("No event source $ticket")
}
