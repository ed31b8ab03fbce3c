/*
 * Describes a removed entity tied to an issue: its target id, creation time and timestamp, entity
 * and change authors, and event category. It also offers an access check for a given user and
 * project.
 */
package jetbrains.youtrack.event.persistent

import jetbrains.exodus.entitystore.EntityId
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser

interface EntityRemovedDTO : IssueContainingDTO {
    val target: EntityId

    val created: Long

    val timestamp: Long

    val entityAuthor: EntityId

    val changeAuthor: EntityId

    val category: EventCategory

    fun isAccessible(user: XdUser, project: XdProject): Boolean
}
