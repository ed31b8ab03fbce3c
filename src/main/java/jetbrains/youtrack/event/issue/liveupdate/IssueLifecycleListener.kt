/*
 * Spring component that, on application stop, tells the shared IssueListenerContainer to close its
 * listeners for the transient entity store; start does nothing.
 */
package jetbrains.youtrack.event.issue.liveupdate

import jetbrains.charisma.main.LocalScoped
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.youtrack.api.application.AppLifecycleListener

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
@LocalScoped
class IssueLifecycleListener : AppLifecycleListener {

    override fun start() {}

    override fun stop() {
        // Relies on both autowired fields being injected before stop is called, or lateinit access
        // throws.
        container.close(store)
    }

    @Autowired
    private lateinit var container: IssueListenerContainer

    @Autowired
    @Qualifier("transientEntityStore")
    private lateinit var store: TransientEntityStore
}
