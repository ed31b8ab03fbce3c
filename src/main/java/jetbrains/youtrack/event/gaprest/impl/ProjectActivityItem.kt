/*
 * Reports a project move event as the issue keys before and after the move. Only the first removed
 * link and the first added link are used, and each is resolved again on every read.
 */
package jetbrains.youtrack.event.gaprest.impl

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.LinkEqual
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.persistent.XdIssue

open class ProjectActivityItem(_event: Event? = null) : ActivityItemImpl(_event) {

    override val removed: IssueKey? get() = event.removedLinks.firstOrNull()?.findIssueKey()
    override val added: IssueKey? get() = event.addedLinks.firstOrNull()?.findIssueKey()

    // The project itself maps to an in-memory key; earlier projects are looked up in the issue's project trace
    private fun Entity.findIssueKey(): IssueKey? {
        val entity = this
        // Wraps the event's issue so that its current project and number can be read.
        val targetIssue = XdIssue(event.issue)
        return if (entity == targetIssue.project.entity) {
            MemoryIssueKey(entity, targetIssue.numberInProject)
        } else {
            // Takes the first IssueKey record linked to this project and wraps it as a
            // DatabaseIssueKey, or gives null when no record matches.
            QueryOperations.getFirst(QueryOperations.query(
                    AssociationSemantics.getToMany(targetIssue.entity, "projectTrace"),
                    "IssueKey",
                    LinkEqual("project", entity)))
                    ?.let { XodusDatabase.wrap(DatabaseIssueKey::class.java, it) }
        }
    }
}
