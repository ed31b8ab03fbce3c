/*
 * Restores each issue's reporter from the author of the ADD event that created it, and runs only
 * when a configuration flag enables it. A query picks ADD events whose target links for every
 * other handled type are empty, so only issue-creation events remain. These events are walked in
 * batches of 1000. Where the issue's reporter differs from the event author, the author is written
 * as the reporter and the change is logged. The number of replaced reporters is logged once the
 * walk finishes.
 */
package jetbrains.youtrack.event.refactoring

import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.exodus.query.And
import jetbrains.exodus.query.LinkEqual
import jetbrains.exodus.query.NodeBase
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl
import jetbrains.youtrack.event.persistent.XdAbstractEvent
import jetbrains.youtrack.event.persistent.XdEventType
import jetbrains.youtrack.event.persistent.eventIssueListener
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInBatches

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery

import mu.KLogging

/**
 * Separate refactoring class for restoring the issue reporter from the author of the issue's ADD event.
 */
class RestoreIssueReporterFromEventRefactoring : XdRefactoring() {
    companion object : KLogging() {
        const val OPTION_KEY = "jetbrains.youtrack.event.refactoring.restoreReporterFromEvent"
    }

    /**
     * The refactoring runs only when the parameter string is exactly "true"; any other value
     * leaves it disabled.
     */
    override fun shouldApply(meta: XdApplicationMetaData) = "true" == ConfigurationParameter.getParameter(OPTION_KEY)

    override fun apply(meta: XdApplicationMetaData) {
        // Counts only the issues whose reporter was actually rewritten, not every event visited.
        var counter = 0
        processInBatches(
                getAddTargetEvents("Issue"),
                "RestoreReporter: compared event author and reporter in %d issues",
                1000
        ) { event: XdAbstractEvent ->
            val issue = event.issue
            val author = event.author
            val reporter = issue.reporter
            // Issues whose reporter already equals the author are skipped, so they are neither
            // written nor counted.
            if (reporter != author) {
                issue.reporter = author
                logger.info { "${issue.idReadable} reporter replacement: ${reporter.fullName} -> ${author.fullName}" }
                counter++
            }
        }
        logger.info { "Issue reporter was replaced in $counter issues" }
    }

    private fun getAddTargetEvents(targetType: String): XdQuery<XdAbstractEvent> {
        // ADD events whose target links of all other types are empty
        val targetNodes = eventIssueListener.changeHandlers
                .filter { it.typeName != targetType }
                .map { LinkEqual(AbstractPersistentEventImpl.getTargetAssociationName(it.typeName), null) as NodeBase }

        // This needs at least one change handler whose type differs from targetType, because
        // reduce throws on an empty list; for example, handlers Issue, Comment and Project with
        // target "Issue" give And(Comment link null, Project link null).
        val issueTargetNode = targetNodes.reduce { p1, p2 -> And(p1, p2) }
        // The type filter keeps only creation events; other event types on issues are excluded.
        val resultNode = And(LinkEqual("type", XdEventType.ADD.entity), issueTargetNode)
        return QueryOperations.query(null, XdAbstractEvent.entityType, resultNode).asQuery(XdAbstractEvent)
    }
}
