/*
 * Reads a JSON list of events from a file and, for each event, replaces its added and removed
 * links with bundle elements looked up by name in the event's field. doApply resolves the project
 * and field parameters, builds a per-project schema of those fields, and then processes the events
 * in batches of 100. Each event is checked against the schema first. On any failure it is logged
 * and skipped while the rest continue.
 */
package jetbrains.youtrack.event.refactoring

import java.io.File

import jetbrains.charisma.refactoring.RefactoringUtil
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.EntityId
import jetbrains.youtrack.event.persistent.XdRealEvent
import jetbrains.youtrack.gaprest.persistentEntityStore
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdProject

import kotlinx.dnq.query.toList
import kotlinx.dnq.session
import kotlinx.dnq.toXd

import mu.KLogging

import org.springframework.stereotype.Component

@Component
class ReusableRefactoringImportCustomFieldEvents : ReusableRefactoringCustomFieldEvents() {

    init {
        setOptionKey("jetbrains.youtrack.event.refactoring.importCustomFieldEvents")
        ordinal = 10002
    }

    override fun doApply(): Boolean {
        val params = extractParams()
        val fileName = params[0]
        val projectNames = params[1]
        val fieldNames = params[2]
        val projects = projectNames.toProjects()

        val file = File(fileName)
        val eventListJson = mapper.readValue(file.readText(), EventListJson::class.java)

        // A null project list means no project filter: the set stays null and the schema covers
        // every project.
        val projectSet = projects?.toSet()
        val allProjectSchema = (projects ?: XdProject.all().toList()).createProjectsSchema(fieldNames)
        val prototypeMap = fieldNames.toPrototypes().associateBy { it.id }

        RefactoringUtil.processListInBatches(
            "Update added/removed links in %d events in projects [$projectNames]",
            eventListJson.events,
            { eventJson: EventJson ->
                try {
                    // The stored id is cast to EntityId, loaded from the persistent store and
                    // wrapped in the current transient session so its links can be changed.
                    val persistentEntity = persistentEntityStore.getEntity(eventJson.id as EntityId)
                    val xdEvent = (transientEntityStore as TransientEntityStore).session.newEntity(persistentEntity).toXd<XdRealEvent>()

                    // The event's memberName holds the prototype id, which keys both prototypeMap
                    // and the project's fieldsMap.
                    val prototypeId = xdEvent.memberName ?: throw Exception("Null memberName")
                    val prototypeName = prototypeMap[prototypeId]?.name ?: throw Exception("There is no prototype with id $prototypeId")
                    val project = xdEvent.issue.project

                    if(projectSet != null && !projectSet.contains(project)) throw Exception("Event issue doesn't belong to the projects [$projectNames]")

                    val projectSchema = allProjectSchema[project] ?: throw Exception("Schema doesn't contain information about project ${project.shortName}")
                    val fieldSchema = projectSchema.fieldsMap[prototypeId] ?: throw Exception("Project ${project.shortName} doesn't contain field $prototypeName")
                    val bundleMap= fieldSchema.bundleMap
                    // Every added or removed name must be in the bundle before any link changes;
                    // e.g. added [A] and removed [B] with only A in the bundle throws on B and
                    // leaves the event untouched.
                    eventJson.run { added.union(removed).firstOrNull { name -> !bundleMap.containsKey(name) } }?.let { name ->
                        throw Exception("Element [$name] is not presented in the bundle of field [${project.shortName}:$prototypeName]")
                    }

                    // mapNotNull drops names whose bundle element has no entity.
                    xdEvent.replaceRemovedLinks(eventJson.removed.mapNotNull { name -> bundleMap[name]?.entity })
                    xdEvent.replaceAddedLinks(eventJson.added.mapNotNull { name -> bundleMap[name]?.entity })

                } catch (e: Exception) {
                    logger.warn { "Skip event ${eventJson.id}: ${e.message}" }
                }
            },
            100
        )
        logger.info { "Imported events data for fields [$fieldNames] in projects [$projectNames] from the file: ${file.absolutePath}" }

        return true
    }

    companion object : KLogging()
}
