package jetbrains.youtrack.gaprest.filters

import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerRequestFilter
import javax.ws.rs.container.ContainerResponseContext
import javax.ws.rs.container.ContainerResponseFilter
import javax.ws.rs.ext.Provider

/**
 * The parameters of the REST request being served on this thread (its query parameters).
 */
class GapRequest(private val parameters: Map<String, List<String>>) {

    /** The first value of the parameter, or null when absent. */
    fun getParameter(name: String): String? = parameters[name]?.firstOrNull()

    /** All values of the parameter, or null when absent. */
    fun getParameterValues(name: String): Array<String>? = parameters[name]?.toTypedArray()
}

/**
 * Per thread: only the thread serving the request sees it, and work moved to other threads reads
 * null.
 */
private val currentRequest = ThreadLocal<GapRequest?>()

/**
 * The current thread's request, or null outside a REST request.
 */
val gapRequest: GapRequest?
    get() = currentRequest.get()

/**
 * Makes each request's parameters available as gapRequest while it is served, and forgets them
 * when the response is written.
 */
@Provider
class GapRequestFilter : ContainerRequestFilter, ContainerResponseFilter {

    override fun filter(requestContext: ContainerRequestContext) {
        // Query parameters only; fields sent in a form body are not seen here.
        currentRequest.set(GapRequest(requestContext.uriInfo.queryParameters))
    }

    override fun filter(requestContext: ContainerRequestContext, responseContext: ContainerResponseContext) {
        // Removing the value keeps these parameters from lingering on a pooled thread into later
        // work.
        currentRequest.remove()
    }
}
