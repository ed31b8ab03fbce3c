// Stand-in for the maker's typed layer (kotlinx.dnq): the base of typed entity wrappers.
package kotlinx.dnq

import com.jetbrains.teamsys.dnq.database.EntityOperations
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId

abstract class XdEntity(val entity: Entity) {
    val entityId: EntityId get() = entity.id

    /** Created in the current session and not flushed yet. */
    val isNew: Boolean get() = EntityOperations.isNew(entity)

    /** Deleted in the current session, or no longer existing. */
    val isRemoved: Boolean get() = EntityOperations.isRemoved(entity)

    open fun delete() {
        entity.delete()
    }

    override fun equals(other: Any?): Boolean = other is XdEntity && entity == other.entity

    override fun hashCode(): Int = entity.hashCode()

    override fun toString(): String = "${javaClass.simpleName}(${entity.toIdString()})"
}

/** Base of wrappers of persistent enum constants (entities with property __ENUM_CONST_NAME__). */
abstract class XdEnumEntity(entity: Entity) : XdEntity(entity)

/** The entity wrapped by the typed class of its own entity type (see XdModel), cast to T. */
inline fun <reified T : XdEntity> Entity.toXd(): T = XdModel.toXd(this, T::class.java)
