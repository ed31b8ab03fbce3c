/*
 * Typed view of an enumerated-field value entity, tied to FieldImpl by its companion, exposing the
 * element's required name.
 */
package jetbrains.charisma.customfields.persistence.fields

import jetbrains.charisma.persistence.customfields.FieldImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdRequiredStringProp

/** A value of an enumerated field (see FieldImpl). */
class XdField(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<FieldImpl, XdField>()

    /**
     * The text EnumFieldType.presentation shows for this value.
     */
    var name by xdRequiredStringProp()
}
