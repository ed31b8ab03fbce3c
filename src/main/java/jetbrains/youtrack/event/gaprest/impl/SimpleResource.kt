/*
 * Serves a fixed set of activities from a JAX-RS GET endpoint, which returns them unchanged as
 * JSON.
 */
package jetbrains.youtrack.event.gaprest.impl

import javax.ws.rs.GET
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

import jetbrains.youtrack.event.gaprest.Activity

open class SimpleResource(val value: Iterable<Activity>) {
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun getEntity(): Iterable<Activity> {
        return value
    }
}
