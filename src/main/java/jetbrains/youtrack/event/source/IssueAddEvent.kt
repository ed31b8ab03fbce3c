/*
 * Represents the creation of an issue as an event. The created issue is passed to the base class
 * and also serves as target and secondary entity. The event is timed by the issue's created value
 * and credited to its reporter. The issueCreatedCategory bean is fetched again on every
 * getCategory call.
 */
package jetbrains.youtrack.event.source

import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.AbstractDummyEvent
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.persistent.XdIssue

class IssueAddEvent(private val createdIssue: XdIssue) : AbstractDummyEvent(createdIssue.entity) {
    override fun getId(): Long = createdIssue.entityId.localId
    override fun getSecondaryEntity(): Entity? = createdIssue.entity
    override fun getTarget(): Entity = createdIssue.entity
    override fun getTimestamp(): Long = createdIssue.created
    override fun getAuthor(): Entity = createdIssue.reporter.entity

    override fun getCategory(): EventCategory
        = ServiceLocator.getBean("issueCreatedCategory") as EventCategory
}
