/*
 * A one-off data refactoring that finds assignee removals in the IDEA project within a fixed time
 * window and puts the removed user back on issues that are still unassigned. shouldApply enables
 * it only when a system property is set. apply takes the assignee field prototype and the
 * project's user bundle, and builds an event query from link and timestamp filters. It then walks
 * the matching events in batches and finally calls markApplied.
 */
package jetbrains.youtrack.event.refactoring

import jetbrains.charisma.customfields.persistence.XdUserProjectCustomField
import jetbrains.charisma.customfields.simple.common.getXdPrototype
import jetbrains.charisma.service.issueAssignee
import jetbrains.exodus.query.LinkEqual
import jetbrains.exodus.query.LinkNotNull
import jetbrains.exodus.query.LinksEqualDecorator
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl
import jetbrains.youtrack.event.persistent.XdRealEvent
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInBatches
import kotlinx.dnq.toXd
import kotlinx.dnq.query.and
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.first
import kotlinx.dnq.query.gt
import kotlinx.dnq.query.le
import kotlinx.dnq.query.query
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

class RefactoringRestoreAssigneeForIdeaProject : XdRefactoring() {

    private val propertyName = "jetbrains.youtrack.event.refactoring.IdeaAssignees"

    /**
     * The base check must pass first; parseBoolean returns true only for "true" in any case, so an
     * unset property, which defaults to "false", disables the refactoring.
     */
    override fun shouldApply(meta: XdApplicationMetaData): Boolean {
        if (super.shouldApply(meta)) {
            val property = System.getProperty(propertyName, "false")
            return java.lang.Boolean.parseBoolean(property)
        }
        return false
    }

    override fun apply(meta: XdApplicationMetaData) {
        val assignee = issueAssignee.getXdPrototype()

        // Only events between 19:00 and 23:00 UTC on 24 Nov 2017 are considered
        val day = DateTime(2017, 11, 24, 0, 0, DateTimeZone.UTC)
        // Whole hours; the window starts after start and includes end.
        val start = day.withHourOfDay(19).millis
        val end = day.withHourOfDay(23).millis

        // The project's assignee field settings supply the user bundle that limits which users may
        // be restored.
        val ideaProject = XdProject.query(XdProject::shortName eq "IDEA").first()

        val projectCustomField =
            assignee.getProjectCustomField(ideaProject) as XdUserProjectCustomField
        val users = projectCustomField.bundle.allUsers

        val targetLinkName: String = AbstractPersistentEventImpl.getTargetAssociationName(XdIssue.entityType)
        // No added link plus a non-null removed link matches events where the assignee was
        // cleared, not replaced by another user.
        val base = (XdRealEvent::memberName eq assignee.id) and LinkEqual(AbstractPersistentEventImpl.getAddedLinkName(assignee.id), null) and
            LinkNotNull(AbstractPersistentEventImpl.getRemovedLinkName(assignee.id)) and
            (XdRealEvent::timestamp gt start) and
            (XdRealEvent::timestamp le end)

        // The decorator keeps only events whose target issue belongs to the IDEA project.
        val events = XdRealEvent.query(
            base and
                LinksEqualDecorator(
                    targetLinkName,
                    XdIssue::project eq ideaProject,
                    XdIssue.entityType
                )
        )
        events.processInBatches("%d events processed") { event ->
            val assigneeToRestore = event.removedLinks.firstOrNull()?.toXd<XdUser>()
            val issue = event.target.toXd<XdIssue>()
            // Restoring only unassigned issues keeps later reassignments; if several events hit
            // one issue, the first processed wins, because the value is no longer null afterwards.
            if (assignee.getValue(issue) == null && users.contains(assigneeToRestore)) {
                assignee.setValue(issue, assigneeToRestore)
            }
        }

        // Reached only after every batch finishes, so an exception thrown earlier leaves the
        // refactoring unmarked.
        markApplied()
    }
}
