/*
 * A reused ring buffer slot; set stores a payload together with the current web container's
 * servlet context.
 */
package jetbrains.youtrack.event.persistent

import javax.servlet.ServletContext
import webr.framework.controller.WebLocalScope

data class InMemoryEvent(var context: ServletContext? = null,
                         var payload: Any? = null) {
    fun set(payload: Any) {
        val container = WebLocalScope.getContainer()
        context = container.context
        this.payload = payload
    }
}
