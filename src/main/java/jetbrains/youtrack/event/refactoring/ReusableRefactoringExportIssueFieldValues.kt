/*
 * Exports, for chosen projects and custom fields, each non-draft issue's readable id and the names
 * of its values in those fields as JSON written to a file. doApply reads three parameters (output
 * file name, project names, field names) and resolves them to projects and field prototypes. It
 * then builds the JSON inside a transient-store transaction. toJson does the per-issue mapping and
 * stamps the result with the timestamp of the last stored event.
 */
package jetbrains.youtrack.event.refactoring

import java.io.File

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.event.persistent.XdRealEvent
import jetbrains.youtrack.persistent.XdIssue

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.toList

import mu.KLogging

import org.springframework.stereotype.Component

@Component
class ReusableRefactoringExportIssueFieldValues : ReusableRefactoringCustomFieldEvents() {

    override fun doApply(): Boolean {
        val params = extractParams()
        val fileName = params[0]
        val projectNames = params[1]
        val fieldNames = params[2]
        val projects = projectNames.toProjects()
        val prototypes = fieldNames.toPrototypes()
        // Both the issue query and toJson run inside the transaction, since every value they read
        // comes from entities.
        val issuesJson = DnqUtils.getTransientStore().transactional {
            getNonDraftIssues(projects).toList().toJson(prototypes)
        }

        val file = File(fileName)
        file.write(issuesJson)
        logger.info { "Exported issues data for the fields [$fieldNames] in projects [$projectNames] to the file: ${file.absolutePath}" }

        return true
    }

    /**
     * Each value is cast to XdField and only its name is kept; if there are no stored events,
     * last() throws and the export stops before any file is written.
     */
    private fun List<XdIssue>.toJson(prototypes: List<XdCustomFieldPrototype>) : IssueListJson {
        val items = map { issue ->
            IssueJson(
                issue.idReadable,
                prototypes.map { prototype ->
                    IssueFieldValueJson(
                        prototype.entityId.let { EntityIdJson(it.typeId, it.localId) },
                        prototype.name,
                        prototype.getValues(issue).map { (it as XdField).name }
                    )
                }
            )
        }
        // the timestamp of the latest stored event marks the moment of the export
        return IssueListJson(
            items,
            timestamp = XdRealEvent.all().asSequence().last().timestamp
        )
    }

    init {
        setOptionKey("jetbrains.youtrack.event.refactoring.exportIssueFieldValues")
        ordinal = 10001
    }

    companion object : KLogging()

}
