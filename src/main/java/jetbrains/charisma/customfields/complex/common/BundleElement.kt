package jetbrains.charisma.customfields.complex.common

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase

/** A value of an enumerated field as a REST resource object. */
open class BundleElement : DatabaseEntity() {
    companion object {
        /**
         * JvmStatic lets Java callers write BundleElement.wrap(entity) without going through the
         * Companion instance.
         */
        @JvmStatic
        fun wrap(entity: Entity): BundleElement = XodusDatabase.wrap(BundleElement::class.java, entity)
    }
}
