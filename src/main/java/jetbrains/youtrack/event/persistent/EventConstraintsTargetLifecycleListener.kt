/*
 * At application start, registers a target association on the persistent event base for each
 * persistent class handled by the injected issue event listener. The class also implements the
 * before-delete-issue listener interface, and stop does nothing.
 */
package jetbrains.youtrack.event.persistent

import jetbrains.charisma.event.EventIssueListener
import jetbrains.charisma.main.LocalScoped
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.persistent.cleanup.issue.BeforeDeleteIssueAppLifecycleListener

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
@LocalScoped
class EventConstraintsTargetLifecycleListener : BeforeDeleteIssueAppLifecycleListener, AppLifecycleListener {
    @Autowired
    private lateinit var eventIssueListener: EventIssueListener

    override fun start() {
        @Suppress("RemoveExplicitTypeArguments")
        ServiceLocator.getBean<Entity>("undefinedUser").hashCode() // forces lookup of the undefinedUser bean

        // This depends on the autowired eventIssueListener, so injection must be complete before
        // start() runs.
        eventIssueListener.handledPersistentClasses.forEach(AbstractPersistentEventImpl::registerTargetAssociation)
    }

    override fun stop() {}
}
