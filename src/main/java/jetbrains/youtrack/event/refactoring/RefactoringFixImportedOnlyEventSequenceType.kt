package jetbrains.youtrack.event.refactoring

import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.LinkEqual
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.event.persistent.EventMethods
import jetbrains.youtrack.event.persistent.XdEventSequenceType
import jetbrains.youtrack.event.persistent.XdImportedEvent
import jetbrains.youtrack.event.persistent.XdRealEvent
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInBatches
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd
import mu.KLogging
import org.springframework.stereotype.Component

// This refactoring iterates over issues with import type set to ONLY_IMPORTED and:
//  - if timestamps of imported events are not ordered, change sequence type to LAYERED
//  - if there are only imported events, leave sequence type as is
//  - if there are already real events and first one is in the past relative to latest one imported,
//     change sequence type to LAYERED
//  - otherwise, set sequence type to SEQUENTIAL_IMPORTED_REAL
@Component
class RefactoringFixImportedOnlyEventSequenceType : XdRefactoring() {

    /**
     * Any other value, including a missing parameter, keeps the refactoring from running.
     */
    override fun shouldApply(meta: XdApplicationMetaData): Boolean {
        // Disabled unless the option is explicitly set to "true"
        return "true" == ConfigurationParameter.getParameter(OPTION_KEY)
    }


    override fun apply(meta: XdApplicationMetaData) {
        var falselyMarkedAsImportedLayered = 0
        var falselyMarkedAsImportedSequential = 0
        var trulyMarkedAsImported = 0

        // Selects only issues still marked ONLY_IMPORTED, so issues already corrected are not
        // matched again on a later run.
        val node = LinkEqual("__EVENT_SEQUENCE_TYPE", XdEventSequenceType.ONLY_IMPORTED.entity);
        // Latest timestamp if events are ordered by timestamp, -1 otherwise
        val lastOrderedTimestamp: (Iterable<Entity>) -> Long = lastOrderedTimestamp@{ events ->
            events.asSequence().map {it.toXd<XdImportedEvent>().timestamp}.fold(0L) { current, next ->
                if (next < current)
                    // A decreasing timestamp aborts the whole fold with -1, so any unordered pair
                    // marks the issue layered; an empty event list yields 0, which counts as
                    // ordered.
                    return@lastOrderedTimestamp -1L
                else
                    next
            }

        }

        // Each issue gets exactly one outcome, so the three counters together equal the number of
        // issues processed.
        XdIssue.query(node).processInBatches(
            "Checked %d issues marked as issue with only imported events"
        ) { issue ->
            val firstReEvent = QueryOperations.getFirst(EventMethods.getPersistentEventsDirect(issue.entity, null))?.toXd<XdRealEvent>()
            val importedPersistentEventsDirect = EventMethods.getImportedPersistentEventsDirect(issue.entity, null);
            // Example: imported timestamps 10, 20, 15 give -1; 10, 20, 20 give 20, since equal
            // neighbours still count as ordered.
            val lastImTimestamp = lastOrderedTimestamp(importedPersistentEventsDirect)
            if (lastImTimestamp < 0) {
                // Imported events timestamps are not ordered -- layered
                EventMethods.setImportType(issue.entity, XdEventSequenceType.LAYERED.entity)
                falselyMarkedAsImportedLayered++;
            } else if (firstReEvent != null) {
                // Equal timestamps fall through to sequential, not layered.
                if (firstReEvent.timestamp < lastImTimestamp) {
                    // First real issue event < latest imported issue event -- layered
                    EventMethods.setImportType(issue.entity, XdEventSequenceType.LAYERED.entity)
                    falselyMarkedAsImportedLayered++;
                } else {
                    // Otherwise -- im-re sequential
                    EventMethods.setImportType(issue.entity, XdEventSequenceType.SEQUENTIAL_IMPORTED_REAL.entity)
                    falselyMarkedAsImportedSequential++;
                }
            } else {
                // No real events
                trulyMarkedAsImported++;
            }
        }

        logger.info("Corrected sequence type in " + falselyMarkedAsImportedLayered + " issues: imported only -> layered");
        logger.info("Corrected sequence type in " + falselyMarkedAsImportedSequential + " issues: imported only -> im-re sequential");
        // Issues with ordered imported events and no real events keep ONLY_IMPORTED.
        logger.info("Preserved sequence type in " + trulyMarkedAsImported + " issues");
    }


    companion object : KLogging() {
        const val OPTION_KEY = "jetbrains.youtrack.event.refactoring.fixFalseImportedSequenceType"
    }
}
