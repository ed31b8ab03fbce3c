/*
 * Exports real events that touched chosen custom fields to a JSON file. Parameters come from
 * extractParams in this order: file name, project names, field names, and optional start and end
 * timestamps in milliseconds. One query node is built per field prototype, these are joined with
 * Or, and the result is optionally narrowed by a timestamp range. Matching events are loaded and
 * filtered by project in memory, then written as JSON and summarised in the log.
 */
package jetbrains.youtrack.event.refactoring

import java.io.File

import jetbrains.exodus.query.And
import jetbrains.exodus.query.NodeBase
import jetbrains.exodus.query.Or
import jetbrains.exodus.query.PropertyEqual
import jetbrains.exodus.query.PropertyRange
import jetbrains.youtrack.event.persistent.XdRealEvent

import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList

import mu.KLogging

import org.joda.time.DateTime
import org.springframework.stereotype.Component

@Component
class ReusableRefactoringExportCustomFieldEvents : ReusableRefactoringCustomFieldEvents() {

    companion object : KLogging()

    init {
        optionKey = "jetbrains.youtrack.event.refactoring.exportCustomFieldEvents"
        ordinal = 10000
    }

    override fun doApply(): Boolean {
        val params = extractParams()
        // The first three parameters are required, since subList(0, 3) throws when fewer are
        // supplied.
        val (fileName, projectNames, fields) = params.subList(0, 3)
        // A non-numeric value becomes null, and a null start turns off time filtering even if an
        // end is given.
        val dt0 = params.getOrNull(3)?.toLongOrNull()
        val dt1 = params.getOrNull(4)?.toLongOrNull()
        val projects = projectNames.toProjects()
        val eventsQueryNode = findFieldPrototypes(fields)
                .map { prototype -> prototype.toEventsQueryNode() }
                .reduce<NodeBase, PropertyEqual> { node1, node2 -> Or(node1, node2) }
                .let {
                    if (dt0 != null)
                        // A missing end leaves the range open, so parameters "out.json", "P", "F",
                        // "1000" give timestamp 1000..Long.MAX_VALUE.
                        And(PropertyRange("timestamp", dt0, dt1 ?: Long.MAX_VALUE), it) else it
                }
        val jsonFile = File(fileName)
        val events = XdRealEvent.query(eventsQueryNode).toList().let { list ->
            projects?.let { selectedProjects ->
                val projectSet = selectedProjects.toSet()
                // The project filter runs after all matching events are loaded; a null project
                // list exports events from every project.
                list.filter { it.issue.project in projectSet }
            } ?: list
        }
        jsonFile.write(events.toJson())
        logger.info {
            val timeFrame = dt0?.let {
                // When no end was given, the log shows the current time as the end of the window.
                val end = dt1?.let {
                    "t1=$dt1, ${DateTime(dt1)}]"
                } ?: "t1=${DateTime.now().millis}, ${DateTime.now()}]"
                "[t0=$dt0, ${DateTime(dt0)}$end"
            } ?: "no time restrictions"
            "Exported events data for fields [$fields], $timeFrame, in projects [$projectNames] to the file: ${jsonFile.absolutePath}"
        }
        return true
    }
}
