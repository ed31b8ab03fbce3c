// Stand-in for the maker's typed layer (kotlinx.dnq): the companion of a typed entity class.
// Subclasses supply entityType (the entity type name) and wrap().
package kotlinx.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.NodeBase
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.XdQueryImpl
import kotlinx.dnq.query.XdSearchingNode
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.query

abstract class XdEntityType<out T : XdEntity> {
    init {
        XdModel.pending(this)
    }

    abstract val entityType: String

    abstract fun wrap(entity: Entity): T

    /** All entities of the type (and subtypes) in the current session. */
    fun all(): XdQuery<T> = XdQueryImpl(this) { QueryOperations.queryGetAll(entityType) }

    fun query(node: NodeBase): XdQuery<T> = all().query(node)

    /** Entities for which clause holds (evaluated in memory, entity by entity). */
    fun filter(clause: (T) -> XdSearchingNode): XdQuery<T> = all().filter(clause)

    /** A new entity of the type in the current session, initialised by init. */
    fun new(init: T.() -> Unit = {}): T {
        val session = DnqUtils.getCurrentTransientSession()
            ?: throw IllegalStateException("No transient session to create $entityType")
        return wrap(session.newEntity(entityType)).apply(init)
    }

    override fun toString(): String = "XdEntityType($entityType)"
}
