package jetbrains.youtrack.api.webr

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.youtrack.gaprest.transientEntityStore
import webr.framework.controller.BeanContainer
import webr.framework.controller.WebLocalScope

/**
 * Runs [body] in a transaction of the application's store (joining the thread's open session, if
 * any) with [container] as the thread's web application container, as a request of that
 * application would; the thread's container is restored afterwards.
 */
fun <T> transactionalInScope(container: BeanContainer, body: (TransientStoreSession) -> T): T {
    // Saved so that nested calls give back the caller's container.
    val previous = WebLocalScope.getContainer()
    WebLocalScope.setContainer(container)
    try {
        return transientEntityStore.transactional { session -> body(session) }
    } finally {
        // Restored even when body throws, so the thread never keeps this container.
        WebLocalScope.setContainer(previous)
    }
}
