/*
 * At application start, registers issue-linked event associations for the association names of
 * every issue link prototype. For removed prototypes it registers a name only when at least one
 * event still has that link set. It declares the issue link prototype initializer as a dependency
 * so it runs after that initializer; stop does nothing.
 */
package jetbrains.youtrack.event.persistent

import jetbrains.charisma.main.LocalScoped
import jetbrains.exodus.query.LinkNotNull
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.api.application.AppLifecycleListenerWithDeps
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.persistent.XdRemovedIssueLinkPrototype
import jetbrains.youtrack.persistent.cleanup.issue.BeforeDeleteIssueAppLifecycleListener
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.query
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

/**
 * Registers the event link associations of issue link prototypes on start.
 */
@Component
@LocalScoped
class EventIssueLinkConstraintsLifecycleListener : BeforeDeleteIssueAppLifecycleListener, AppLifecycleListenerWithDeps {

    @Autowired
    private lateinit var issueLinkPrototypeInit: AppLifecycleListener

    /**
     * Ties startup order to the injected issue link prototype initializer, so start reads
     * prototypes only after it.
     */
    override fun getDependencies(): Iterable<AppLifecycleListener> = listOf(issueLinkPrototypeInit)


    override fun start() {
        XdIssueLinkPrototype.all().mapAssociationNames().forEach {
            AbstractPersistentEventImpl.registerLinkAssociation(it, XdIssue.entityType, null)
        }
        // removed prototypes only matter while some event still holds such a link
        XdRemovedIssueLinkPrototype.all().mapAssociationNames()
                .filter { XdAbstractEvent.query(LinkNotNull(it)).isNotEmpty() }
                .forEach { AbstractPersistentEventImpl.registerLinkAssociation(it, XdIssue.entityType, null) }
    }

    override fun stop() {}
}
