/*
 * Reads or writes custom-field events as JSON for a refactoring configured by one colon-separated
 * parameter under optionKey. The refactoring runs only when that parameter is set. extractParams
 * splits the parameter into file, projects, fields and optional time bounds, and the string
 * helpers turn the comma lists into projects, field prototypes or per-project fields.
 * createProjectsSchema then maps each project to its fields and their bundle values by name.
 * outputFileName builds a JSON file name from the same lists.
 */
package jetbrains.youtrack.event.refactoring

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule

import java.io.File

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.persistent.XdProject

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

import mu.KLogging

abstract class ReusableRefactoringCustomFieldEvents : ReusableEventRefactoring() {

    companion object : KLogging() {
        private const val PARAM_SEPARATOR = ":"
        private const val VALUE_SEPARATOR = ","
        private const val VALUE_WILDCARD = "all"
    }

    /**
     * A new mapper is built on each access. Unknown JSON properties are ignored, so extra keys in
     * an events file do not fail reading.
     */
    val mapper: ObjectMapper
        get() = ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .registerModule(KotlinModule())

    fun File.write(events: Any) =
        bufferedWriter().use {
            it.write(mapper.writeValueAsString(events))
        }

    private inline fun <reified T : Any> File.read(): T =
        mapper.readValue(bufferedReader().use { it.readText() }, T::class.java)

    override fun shouldApplyReusable(): Boolean =
        ConfigurationParameter.getParameter(optionKey) != null

    fun extractParams(): List<String> {
        val param = ConfigurationParameter.getParameter(optionKey)
        val paramValue = param.split(PARAM_SEPARATOR)

        // At least file, projects and fields are required. For example,
        // "events.json:JT:State,Type" gives three parts, and a fourth and fifth part would be the
        // from and till bounds.
        if (paramValue.size < 3) {
            throw Exception(
                    "Parameter [$optionKey] contains incorrect value $paramValue" + "\n" +
                    "Correct value is a string splitting by `$PARAM_SEPARATOR` at least into 3 parts:" + "\n" +
                    "[file] - name or absolute path of the json file to read/write" + "\n" +
                    "[projects] - list of project short names separated by `$VALUE_SEPARATOR` or wildcard `$VALUE_WILDCARD`" + "\n" +
                    "[fields] - list of field names separated by `$VALUE_SEPARATOR`" + "\n" +
                    "(from) - left inclusive bound of optional time interval for event filtering" + "\n" +
                    "(till) - right inclusive bound of optional time interval for event filtering" + "\n" +
                    "Example: -D$optionKey=\"events.json${PARAM_SEPARATOR}JT${PARAM_SEPARATOR}State,Type\""
            )
        }

        return paramValue
    }

    /**
     * The wildcard is matched case-insensitively, so "ALL" also gives null, meaning no project
     * filter. Any other value resolves each comma-separated name through findProject.
     */
    fun String.toProjects(): List<XdProject>? =
        if (toLowerCase() == VALUE_WILDCARD) null
        else split(VALUE_SEPARATOR).map(::findProject)

    fun String.toPrototypes(): List<XdCustomFieldPrototype> =
        split(VALUE_SEPARATOR).map(::findPrototype)

    fun XdProject.findProjectFields(fieldNames: String) : List<XdBundleProjectCustomField> =
        DnqUtils.getTransientStore().transactional {
            // A name with no matching field in this project is logged and dropped by mapNotNull,
            // so the result can be shorter than the requested list.
            fieldNames.split(VALUE_SEPARATOR).mapNotNull { name ->
                val field = fields.asSequence()
                    .firstOrNull { it.prototype.name == name } as XdBundleProjectCustomField?

                if (field == null) {
                    logger.warn { "Could not find field [$name] in project [$shortName]" }
                }

                field
            }
        }

    fun findFieldPrototypes(fieldNames: String): List<XdCustomFieldPrototype> =
        DnqUtils.getTransientStore().transactional {
            // Unlike findProjectFields, a missing prototype throws and aborts the whole lookup
            // instead of being skipped.
            fieldNames.split(VALUE_SEPARATOR)
                .map { name ->
                    XdCustomFieldPrototype.query(
                        XdAbstractCustomFieldPrototype::name eq name
                    ).firstOrNull() ?: run {
                        throw RuntimeException("Could not find custom field prototype with name [$name]")
                    }
                }
        }

    protected data class ProjectInfo(
        val fieldsMap: Map<String, FieldInfo>
    )

    /**
     * memberName is filled with the prototype id, and bundleMap maps each bundle value name to its
     * entity.
     */
    protected data class FieldInfo(
        val memberName: String,
        val bundleMap: Map<String, XdField>
    )

    protected fun Iterable<XdProject>.createProjectsSchema(
        fieldNames: String
    ) : Map<XdProject, ProjectInfo> {
        val projectsMap = mutableMapOf<XdProject, ProjectInfo>()

        for (project in this) {
            val fieldsMap = mutableMapOf<String, FieldInfo>()

            for (projectField in project.findProjectFields(fieldNames)) {
                val bundleMap = mutableMapOf<String, XdField>()

                projectField.bundle.children.asSequence().forEach {
                    // If two bundle values share a name, the later one in iteration order replaces
                    // the earlier one.
                    bundleMap[it.name] = it
                }

                // Fields are keyed by prototype id, not by field name, so a lookup must use the
                // id.
                fieldsMap[projectField.prototype.id] = FieldInfo(
                    projectField.prototype.id,
                    bundleMap
                )
            }

            projectsMap[project] = ProjectInfo(fieldsMap)
        }

        return projectsMap
    }

    /**
     * Each comma becomes a hyphen. For example, "JT,MPS", "State,Type" and "events" give
     * "JT-MPS_State-Type_events.json".
     */
    fun outputFileName(projectNames: String, fieldNames: String, suffix: String): String {
        val projectPrefix = projectNames.split(VALUE_SEPARATOR).joinToString("-")
        val fieldPrefix = fieldNames.split(VALUE_SEPARATOR).joinToString("-")

        return "${projectPrefix}_${fieldPrefix}_$suffix.json"
    }
}
