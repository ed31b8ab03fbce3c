package jetbrains.charisma.customfields.persistence

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl
import jetbrains.charisma.persistence.customfields.RemovedCustomFieldPrototypeImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.api.customfields.FieldValueRenderer
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import kotlinx.dnq.xdRequiredStringProp

/** A custom field, live or removed (see AbstractCustomFieldPrototypeImpl). */
abstract class XdAbstractCustomFieldPrototype(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<AbstractCustomFieldPrototypeImpl, XdAbstractCustomFieldPrototype>() {
        /** The live or removed prototype with this id ("__CUSTOM_FIELD__…"), or null. */
        fun findPrototypeById(id: String): XdAbstractCustomFieldPrototype? = AbstractCustomFieldPrototypeImpl.findById(id)?.toXd()
    }

    /**
     * Required: the prototype cannot be saved without a name.
     */
    var name by xdRequiredStringProp()

    /** The member name of its values on issues and in events. */
    val id: String get() = entity.getProperty("prototypeId") as String

    /**
     * Always the name itself; there is no separate display text.
     */
    val presentation: String get() = name

    /**
     * Looked up on every access. A typeName that FieldTypes does not know throws
     * IllegalArgumentException.
     */
    val type: CustomFieldType get() = FieldTypes.get(entity.getProperty("typeName") as String?)

    /** Shows a single value; nullValue is shown for none. */
    fun getSingleValueRenderer(nullValue: String): FieldValueRenderer<Any?> = object : FieldValueRenderer<Any?> {
        // Uses the type as it is at each call. An empty presentation from the type is kept; only
        // null falls back to nullValue.
        override fun getPresentation(value: Any?, level: DetalizationLevel): String = type.presentation(value) ?: nullValue
    }
}

/** A live custom field. Values of an issue: a property (simple types) or a link (others) of the issue named by [id]. */
class XdCustomFieldPrototype(entity: Entity) : XdAbstractCustomFieldPrototype(entity) {
    /**
     * The companion maps this class to CustomFieldPrototypeImpl entities.
     */
    companion object : XdLegacyEntityType<CustomFieldPrototypeImpl, XdCustomFieldPrototype>() {
        /** The custom field of that name and type ("string", "enum[1]", "user[*]"…, see FieldTypes), created when missing. */
        fun findOrCreate(name: String, typeName: String): XdCustomFieldPrototype = wrap(CustomFieldPrototypeImpl.findOrCreate(name, typeName))

        fun findByName(name: String): XdCustomFieldPrototype? = CustomFieldPrototypeImpl.findByName(name)?.let { wrap(it) }
    }

    /** The issue's value: a property value, an entity (wrapped) or, for multi-value fields, the list of values. */
    fun getValue(issue: XdIssue): Any? = when {
        // Checked first, so a multi-value field always yields a list, possibly empty, and never a
        // single value.
        type.isMultiValue -> getValues(issue)
        // For simple types the value is a property named by id; for the others it is a link of
        // that name.
        type is jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType -> issue.entity.getProperty(id)
        else -> issue.entity.getLink(id)?.toXd<XdEntity>()
    }

    /**
     * Non-entity values are stored as a property and must be Comparable, or the cast throws
     * ClassCastException.
     */
    fun setValue(issue: XdIssue, value: Any?) {
        when (value) {
            // Null clears the value: the property for simple types, otherwise every link under id.
            // This also empties a multi-value field.
            null -> if (type is jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType) issue.entity.deleteProperty(id) else issue.entity.deleteLinks(id)
            is XdEntity -> issue.entity.setLink(id, value.entity)
            is Entity -> issue.entity.setLink(id, value)
            else -> issue.entity.setProperty(id, value as Comparable<*>)
        }
    }

    /** The issue's linked values (none for simple fields). */
    fun getValues(issue: XdIssue): List<XdEntity> = issue.entity.getLinks(id).map { it.toXd<XdEntity>() }

    /**
     * Looked up by the prototype's name within this project; null when the project does not use
     * the field.
     */
    fun getProjectCustomField(project: XdProject): XdProjectCustomField? =
        XdProject.mpsType.getProjectCustomField(name, project.entity)?.toXd()
}

/** A deleted custom field, kept for old events. */
class XdRemovedCustomFieldPrototype(entity: Entity) : XdAbstractCustomFieldPrototype(entity) {
    /**
     * The companion maps this class to RemovedCustomFieldPrototypeImpl entities.
     */
    companion object : XdLegacyEntityType<RemovedCustomFieldPrototypeImpl, XdRemovedCustomFieldPrototype>()
}
