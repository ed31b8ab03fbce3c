/*
 * Registers the association names of each newly added issue link prototype, so prototypes created
 * after startup get the same event associations that the lifecycle listener registers at start.
 */
package jetbrains.youtrack.event.persistent

import jetbrains.charisma.main.LocalScoped
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.persistent.listeners.LocalXdListener
import org.springframework.stereotype.Component

@Component
@LocalScoped
class EventIssueLinkConstraintsXdListener : LocalXdListener<XdIssueLinkPrototype>() {
    override fun addedSync(added: XdIssueLinkPrototype) {
        added.getAssociationNames().forEach {
            AbstractPersistentEventImpl.registerLinkAssociation(it, XdIssue.entityType, null)
        }
    }
}
