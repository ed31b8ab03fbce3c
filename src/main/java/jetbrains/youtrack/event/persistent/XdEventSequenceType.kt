/*
 * Enum-like entity for event sequence types. Each of its three named constants is fetched from the
 * legacy implementation and wrapped anew on every access, because the getters cache nothing.
 */
package jetbrains.youtrack.event.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.XdEnumEntity

class XdEventSequenceType(entity: Entity) : XdEnumEntity(entity) {

    companion object : XdLegacyEntityType<EventSequenceTypeImpl, XdEventSequenceType>() {
        val ONLY_IMPORTED
            get() = wrap(EventSequenceTypeImpl.ONLY_IMPORTED.get())

        val SEQUENTIAL_IMPORTED_REAL
            get() = wrap(EventSequenceTypeImpl.SEQUENTIAL_IMPORTED_REAL.get())

        val LAYERED
            get() = wrap(EventSequenceTypeImpl.LAYERED.get())
    }
}
