/*
 * Wraps a project's enumerated-field entity so its bundle link reads and writes as a typed
 * XdBundle, with the companion tying the wrapper to BundleProjectCustomFieldImpl.
 */
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.XdBundle
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.persistence.customfields.BundleProjectCustomFieldImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.xdLink1

/** A project's enumerated field: its values are the bundle's elements. */
class XdBundleProjectCustomField(entity: Entity) : XdProjectCustomField(entity) {
    companion object : XdLegacyEntityType<BundleProjectCustomFieldImpl, XdBundleProjectCustomField>()

    /**
     * Required single link: the field always has exactly one bundle.
     */
    var bundle by xdLink1(XdBundle)
}
