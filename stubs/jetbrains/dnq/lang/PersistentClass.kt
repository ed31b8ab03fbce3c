// Stand-in for the maker's typed-persistence layer: the persistent class of an entity.
package jetbrains.dnq.lang

import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

/** The registered persistent-class instance of the entity's type (or of its nearest registered super type). */
fun Entity.asPersistentClass(): Any {
    val model = DnqUtils.getModelMetaData()
    var type: String? = this.type
    while (type != null) {
        DnqUtils.getPersistentClassInstanceByType(type)?.let { return it }
        type = model.getEntityMetaData(type)?.superType
    }
    throw IllegalStateException("No persistent class for entity type ${this.type}")
}
