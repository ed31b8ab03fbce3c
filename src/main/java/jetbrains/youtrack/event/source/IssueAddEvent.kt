package jetbrains.youtrack.event.source

import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.AbstractDummyEvent
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.persistent.XdIssue

/**
 * Presents the creation of an issue as an event whose id, target and secondary entity are the
 * issue itself.
 */
class IssueAddEvent(private val createdIssue: XdIssue) : AbstractDummyEvent(createdIssue.entity) {
    override val id: Long get() = createdIssue.entityId.localId
    override val secondaryEntity: Entity? get() = createdIssue.entity
    override val target: Entity get() = createdIssue.entity
    override val timestamp: Long get() = createdIssue.created
    /**
     * The issue's reporter is taken as the author of the creation event.
     */
    override val author: Entity get() = createdIssue.reporter.entity

    override val category: EventCategory
        get() = ServiceLocator.getBean("issueCreatedCategory") as EventCategory
}
