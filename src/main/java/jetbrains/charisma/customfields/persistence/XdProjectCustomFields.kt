/*
 * Typed views of project fields, bundles and user bundles. Creation goes through the legacy Impl
 * constructors, and the results are wrapped back. Stored links are exposed as delegated
 * properties. A project field links one prototype and one project, and a user field adds one user
 * bundle. Bundles hold named elements, and user bundles hold users and groups. The extension
 * property reads a project's "fields" links as a query of these wrappers.
 */
package jetbrains.charisma.customfields.persistence

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl
import jetbrains.charisma.persistence.customfields.UserBundleImpl
import jetbrains.charisma.persistence.customfields.UserProjectCustomFieldImpl
import jetbrains.charisma.persistence.customfields.BundleImpl
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.toXd
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdStringProp

/** A custom field as used in a project (see ProjectCustomFieldImpl). */
open class XdProjectCustomField(entity: Entity) : XdEntity(entity) {
    /**
     * A null bundle passes null to the Impl constructor, which is the case for simple fields; toXd
     * then wraps whatever entity it built.
     */
    companion object : XdLegacyEntityType<ProjectCustomFieldImpl, XdProjectCustomField>() {
        /** Adds the field to the project; bundle: the values to choose from (a Bundle or a UserBundle), null for simple fields. */
        fun new(project: XdProject, prototype: XdCustomFieldPrototype, bundle: XdEntity?): XdProjectCustomField =
            ProjectCustomFieldImpl.constructor(project.entity, prototype.entity, bundle?.entity).toXd()
    }

    /**
     * Required link: every project field names exactly one prototype.
     */
    var prototype by xdLink1(XdCustomFieldPrototype)
    var project by xdLink1(XdProject)
    /**
     * Optional string that reads null when never set.
     */
    var nullValueText by xdStringProp()
}

class XdUserProjectCustomField(entity: Entity) : XdProjectCustomField(entity) {
    companion object : XdLegacyEntityType<UserProjectCustomFieldImpl, XdUserProjectCustomField>()

    /**
     * Redeclares the bundle as a required link to a user bundle, not the XdBundle used by
     * enumerated fields.
     */
    var bundle by xdLink1(XdUserBundle)
}

/** The values of enumerated fields (see BundleImpl). */
class XdBundle(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<BundleImpl, XdBundle>() {
        /**
         * The values are spread unchanged into BundleImpl.constructor, and wrap gives the typed
         * view of the new bundle.
         */
        fun new(name: String, vararg values: String): XdBundle = wrap(BundleImpl.constructor(name, *values))
    }

    var name by xdStringProp()
    /**
     * Zero or more XdField elements; a val because the delegate itself gives the mutable link set.
     */
    val children by xdLink0_N(XdField)
}

/** The users of user fields (see UserBundleImpl). */
class XdUserBundle(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<UserBundleImpl, XdUserBundle>() {
        fun new(): XdUserBundle = wrap(UserBundleImpl.constructor())
    }

    /**
     * Users added one by one; allUsers also takes in the members reached through groups.
     */
    val individuals by xdLink0_N(XdUser)
    val groups by xdLink0_N(XdUserGroup)

    /**
     * Builds a new set on each read; the LinkedHashSet drops any user returned twice and keeps the
     * order UserBundleImpl gives.
     */
    val allUsers: Set<XdUser> get() = UserBundleImpl.getAllUsers(entity).mapTo(LinkedHashSet()) { XdUser.wrap(it) }
}

/** The project's custom fields. */
val XdProject.fields: XdQuery<XdProjectCustomField>
    get() = entity.getLinks("fields").asQuery(XdProjectCustomField)
