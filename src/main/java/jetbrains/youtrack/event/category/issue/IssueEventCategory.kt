/*
 * Supplies defaults for categories whose events target issues: the entity type is XdIssue's, and a
 * raw Xodus entity is wrapped as an Issue.
 */
package jetbrains.youtrack.event.category.issue

import jetbrains.charisma.persistent.Issue
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.event.category.EntityEventCategory
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.persistent.XdIssue

public interface IssueEventCategory : EntityEventCategory {
    override fun getEntityType(): String = XdIssue.entityType
    override fun wrapTarget(target: Entity): Issue = XodusDatabase.wrap(Issue::class.java, target)
}
