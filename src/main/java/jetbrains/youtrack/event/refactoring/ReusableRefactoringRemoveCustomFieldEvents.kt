package jetbrains.youtrack.event.refactoring

import java.io.File

import jetbrains.charisma.refactoring.RefactoringUtil
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.query.And
import jetbrains.exodus.query.NodeBase
import jetbrains.exodus.query.PropertyRange
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.event.persistent.EventMethods
import jetbrains.youtrack.event.persistent.XdRealEvent
import jetbrains.youtrack.event.rollback.eventRollbackService
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject

import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.toList

import mu.KLogging

import org.joda.time.DateTime
import org.springframework.stereotype.Component

/**
 * This refactoring accepts 3 string arguments and an optional argument forming a time interval.
 * @param: a path to the JSON file with expected state of issues
 * @param: a comma-separated list of project nicknames
 * @param: a comma-separated list of field names
 * @param: the end of the custom field events removal period (optional argument)
 * The start of the events removal period is taken from the downloaded file.
 *
 * The refactoring removes events which have changed custom fields that match the given list of fields from issues in the projects from the given list of projects.
 * This is done in a limited time interval bounded by the downloaded snapshot time from below,
 * and the second time from the interval is given as the input parameter.
 * Events of an issue are removed only if the field value rolled back to the end of the interval equals the snapshot value.
 * The removed events are exported to a result file.
 */
@Component
class ReusableRefactoringRemoveCustomFieldEvents : ReusableRefactoringCustomFieldEvents() {
    companion object: KLogging()

    init {
        optionKey = "jetbrains.youtrack.event.refactoring.removeCustomFieldEvents"
        ordinal = 10004
    }

    override fun doApply(): Boolean {
        val params = extractParams()
        val (fileName, projectNames, fieldNames) = params.subList(0, 3)
        // Without a fourth argument the removal interval has no upper bound.
        val t1 = params.getOrNull(3)?.toLong() ?: Long.MAX_VALUE
        // If the project list resolves to null, every project is processed.
        val projects = projectNames.toProjects() ?: XdProject.all().toList()
        val removedEvents = mutableListOf<EventJson>()

        val file = File(fileName)
        val issueList = mapper.readValue(file.readText(), IssueListJson::class.java)
        val t0 = issueList.timestamp

        // The lower bound is t0 + 1 so that an event stamped exactly at the snapshot time is kept.
        // Example: t0=1000 with no end argument gives the range [1001, Long.MAX_VALUE].
        val timeNode = PropertyRange("timestamp", t0 + 1, t1)
        logger.warn {
            val t0Str = "t0=${t0 + 1}, ${DateTime(t0 + 1)}"
            val t1Str = if (t1 < Long.MAX_VALUE) {
                "t1=$t1, ${DateTime(t1)}"
            } else {
                "t1=${DateTime.now().millis}, ${DateTime.now()}"
            }
            "Requested interval in which the custom field events should be removed: [$t0Str, $t1Str]"
        }
        val issuesSnapshot = issueList.issues.associateBy { it.idR }

        // All projects are processed inside a single transactional block.
        DnqUtils.getTransientStore().transactional { it: TransientStoreSession ->
            projects.forEach { project ->
                val fields = project.findProjectFields(fieldNames)
                // search query prepared for events searches
                val eventsQueryNodes = LinkedHashMap<String, And>()
                fields.forEach { field ->
                    val id = field.prototype.id
                    // One query per field prototype, limited to the timestamp range and keyed by
                    // prototype ID, so the lookup during deletion uses the same key as the
                    // rollback.
                    eventsQueryNodes.put(id, And(field.prototype.toEventsQueryNode() as NodeBase, timeNode as NodeBase))
                }

                val bundleMap = createBundleElementsMap(fields)

                RefactoringUtil.processListInBatches(
                    "Removed system history in %d issues in project ["
                            + project.shortName + "]", project.nonDraftIssues.toList(),
                    _FunctionTypes._void_P1_E0<XdIssue> { xdIssue ->
                    try {
                        fields.forEach { field ->
                            val prototypeMemberName = field.prototype.id
                            // retrieve IssueJson for the prototype from the list read from the file
                            val snapshot = issuesSnapshot.get(xdIssue.idReadable) ?: throw Exception("Could not find issue in snapshot")
                            // Rolls the field back to its value at t1; with no end argument t1 is
                            // Long.MAX_VALUE, so this is the field's current value.
                            val valueIds0 = eventRollbackService.getIssueCustomFieldHistoryValue(xdIssue.entity, prototypeMemberName, t1).toList()

                            // Snapshot fields are matched by the prototype entity ID, not by name,
                            // so a renamed field is still found.
                            val valueNames = snapshot.fields?.firstOrNull{it.id == field.prototype.entityId}?.valueNames ?: throw Exception("Can not find snapshot values for field ${field.prototype.name}:${field.entityId}")
                            // retrieve value IDs
                            val valueIds = mutableListOf<EntityId>()
                            // Every snapshot value name must resolve to an element of the current
                            // bundle; if any does not, the issue is skipped instead of comparing
                            // against a partial list.
                            valueNames.forEach {
                                val elem = bundleMap[prototypeMemberName]?.get(it)?.entityId
                                if (elem == null) {
                                    throw Exception("Can not find element $it in current bundle of ${field.prototype.name}:${field.entityId}")
                                } else {
                                    valueIds.add(elem)
                                }
                            }
                            // Events are deleted only when the snapshot value IDs, in snapshot
                            // order, equal the rolled-back value IDs list exactly, so a different
                            // order of the same elements also counts as a mismatch and leaves the
                            // issue untouched.
                            if (valueIds == valueIds0) {
                                EventMethods.getPersistentEventsDirect(xdIssue.entity, eventsQueryNodes[prototypeMemberName])
                                    .asQuery(XdRealEvent as XdEntityType<XdRealEvent>).toList().forEach { event ->
                                    removedEvents.add(event.toJson())
                                    event.delete()
                                }
                            } else {
                                throw Exception("Snapshot value set: ${valueIds} differs from rolled back set: ${valueIds0}")
                            }
                        }
                    } catch (e: Exception) {
                        logger.warn {"Skip issue with id ${xdIssue.idReadable}: ${e.message}"}
                    }
                }, 100)
            }
        }

        logger.info {
            "History reverted for the fields ["+fieldNames + "] in project [" + projectNames + "], snapshot downloaded from the file: ${file.absolutePath}"
        }

        // The removed events are written only after the transaction block finishes, and events
        // from every project go into one file.
        val resultFileName = outputFileName(projectNames, fieldNames, "removed-events")
        val resultFile = File(resultFileName)
        val removedEventsListJson = EventListJson(removedEvents, DateTime.now().millis)
        resultFile.write(removedEventsListJson)
        ReusableRefactoringExportIssueFieldValues.logger.info { "Exported ${removedEvents.size} removed events data to the file: ${resultFile.absolutePath}" }
        return true
    }
}
