/*
 * Typed view of a project with a name, a short name and an optional leader; creation and
 * short-name lookup are done by ProjectImpl and the results wrapped as XdProject.
 */
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.core.persistent.ProjectImpl
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdStringProp

class XdProject(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<ProjectImpl, XdProject>() {
        fun new(name: String, shortName: String, leader: XdUser?): XdProject =
            wrap(ProjectImpl.constructor(name, shortName, leader?.entity))

        /**
         * Null when ProjectImpl finds no project; only a found entity is wrapped.
         */
        fun findByShortName(shortName: String): XdProject? = ProjectImpl.findByShortName(shortName)?.let { wrap(it) }
    }

    var name by xdStringProp()
    var shortName by xdStringProp()
    var leader by xdLink0_1(XdUser)
}
