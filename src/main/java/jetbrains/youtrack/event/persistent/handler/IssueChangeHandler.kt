/*
 * Turns changes to issue entities into persistent events, using XdIssue flags to decide whether an
 * issue is new, alive, deleted or a draft to be skipped. It also supplies the property and link
 * names that never produce events. Issue-to-issue link changes have draft targets filtered out
 * before an event is built, and all other links go to the base handler. The issue itself serves as
 * the event's issue.
 */
package jetbrains.youtrack.event.persistent.handler

import jetbrains.charisma.event.EventMarker
import jetbrains.charisma.event.InMemoryTransactionEventsData
import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl
import jetbrains.exodus.database.LinkChange
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.PropertyType
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.event.persistent.AbstractChangeHandler
import jetbrains.youtrack.event.persistent.AbstractPersistentEventFactory
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component

@Component("issueChangeHandler")
class IssueChangeHandler : AbstractChangeHandler<Entity>() {
    override fun isNew(issue: Entity): Boolean = issue.toXd<XdIssue>().becomesReported
    override fun isAlive(issue: Entity): Boolean = issue.toXd<XdIssue>().isReported
    override fun isDeleted(issue: Entity): Boolean = issue.toXd<XdIssue>().deleted
    /**
     * Draft issues are ignored, so no events are produced for them.
     */
    override fun isIgnored(issue: Entity): Boolean = issue.toXd<XdIssue>().isDraft

    override fun getIgnoredProps(): Set<String> {
        return IGNORED_PROPERTIES
    }

    override fun getIgnoredLinks(): Set<String> {
        return IGNORED_LINKS
    }

    override fun getTypeName(): String {
        return XdIssue.entityType
    }

    override fun handleLinkChange(v: Entity,
                                  author: Entity?,
                                  linkName: String,
                                  linkChange: LinkChange,
                                  timestamp: Long,
                                  marker: EventMarker?,
                                  factory: AbstractPersistentEventFactory<*>,
                                  data: InMemoryTransactionEventsData) {
        // Only issue link names take this path; the rest use the base handler's generic link
        // handling.
        if (IssueLinkPrototypeImpl.isValidLinkName(linkName)) {
            // issue links pointing to drafts are not recorded
            val removed = linkChange.removedEntities.orEmpty().filter() { ((it as Entity).toXd<XdEntity>() as? XdIssue)?.draftOwner == null }
            // This is the same filter as above. An entity that isn't an XdIssue yields null here,
            // so it passes the filter and is kept.
            val added = linkChange.addedEntities.orEmpty().filter() { ((it as Entity).toXd<XdEntity>() as? XdIssue)?.draftOwner == null }
            // For example, a change that only adds a draft issue leaves both lists empty, so no
            // event is created.
            if (removed.isEmpty() && added.isEmpty()) return

            createLinkEvent(v, author, linkName, removed, added, timestamp, marker, factory, data)
        } else {
            super.handleLinkChange(v, author, linkName, linkChange, timestamp, marker, factory, data)
        }
    }

    override fun getIssue(target: Entity): Entity {
        return target
    }

    /**
     * The event argument is not used; the target stays the issue.
     */
    override fun setIssue(target: Entity, event: Entity): Entity {
        return target
    }

    /**
     * The description is always fixed-line. Another property counts only if metadata types it as
     * TEXT, and a missing entity or property gives false.
     */
    override fun isFixedNewLinesProps(propertyName: String): Boolean {
        if (FIXED_LINE_PROPERTY == propertyName) return true
        return DnqUtils.getModelMetaData().getEntityMetaData(XdIssue.entityType)
                ?.getPropertyMetaData(propertyName)
                ?.let { property -> property.type == PropertyType.TEXT }
                ?: false
    }

    companion object {
        /**
         * Changes to these properties and links produce no events.
         */
        private var IGNORED_PROPERTIES = setOf("historyUpdated", "updated", "deleted", "commentsCount", "jiraId", "tmp")
        private var IGNORED_LINKS = setOf("projectTrace", "historyUpdatedBy", "updatedBy", "notifiedUsers",
                "duplicateCluster", "activities", "metaIssue", "comments",
                "attachments", "TIME_TRACKING", "reporter",
                "__EVENT_SEQUENCE_TYPE")
        private val FIXED_LINE_PROPERTY = "description"
    }
}
