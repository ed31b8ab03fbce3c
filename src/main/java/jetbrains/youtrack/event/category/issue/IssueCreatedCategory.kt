/*
 * Classifies issue creation events as the CREATED category. An event is accepted only when
 * AddEntityCategory's match succeeds and its type is the ADD event type entity. The target Xodus
 * entity is wrapped as an Issue. The reported field is the predefined "created" field, fetched
 * from ServiceLocator on each call.
 */
package jetbrains.youtrack.event.category.issue

import jetbrains.charisma.persistent.Issue
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.AbstractEventCategory
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.event.adapter.IssueCreatedEventAdapter
import jetbrains.youtrack.event.category.AddEntityCategory
import jetbrains.youtrack.event.persistent.XdEventType
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.persistent.XdIssue
import org.springframework.stereotype.Service

@Service("issueCreatedCategory") class IssueCreatedCategory : AbstractEventCategory("CREATED"), AddEntityCategory {
    /**
     * The explicit super qualifier selects AddEntityCategory's match, and the type check then
     * narrows that to ADD events only.
     */
    override fun match(e: Event): Boolean = super<AddEntityCategory>.match(e) && e.getType() == XdEventType.ADD.entity
    override fun createAdapter(e: Event) = IssueCreatedEventAdapter(e)
    override fun getEntityType() = XdIssue.entityType
    override fun wrapTarget(target: Entity): Issue = XodusDatabase.wrap(Issue::class.java, target)
    override fun getField(event: Event): IField = ServiceLocator.getBean("predefinedFieldCreated") as IField
}
