package jetbrains.charisma.customfields.persistence

import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType
import jetbrains.charisma.customfields.simple.date.DateFieldType
import jetbrains.charisma.persistence.customfields.BundleImpl
import jetbrains.charisma.persistence.customfields.UserBundleImpl
import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.parser.IField

/**
 * The type of a custom field: how its values are stored on issues (a property for simple types,
 * links for the others), parsed, shown and ordered. Types are equal by name.
 */
abstract class CustomFieldType(val name: String, val isMultiValue: Boolean) {
    /** The entity type of a project's field of this type. */
    abstract val fieldEntityType: String

    /** The value the text names: parsed for simple types, the field's bundle element of that name for the others. */
    abstract fun fromString(value: String, field: Entity): Any?

    /** The text shown for a value (an entity or a property value); null for none. */
    abstract fun presentation(value: Any?): String?

    open fun sortValues(values: Iterable<Entity>): List<Any> = values.sortedWith(Comparator { a, b -> compare(a, b) })

    /**
     * Values with no presentation count as "" and sort first. String compareTo is case-sensitive,
     * so "Zed" sorts before "apple".
     */
    open fun compare(a: Any, b: Any): Int = (presentation(a) ?: "").compareTo(presentation(b) ?: "")

    /** Makes the REST object of a value; null means the text presentation is used. */
    open val beanCreator: ((Any?) -> Any?)? get() = null

    /** The search field of a prototype of this type (searching by custom fields is not part of this program). */
    open fun getFilterField(prototype: Entity): IField? = null

    /**
     * Equality is by name only, so a second DateFieldType instance equals the one held in
     * FieldTypes.
     */
    override fun equals(other: Any?) = other is CustomFieldType && other.name == name
    override fun hashCode() = name.hashCode()
    override fun toString() = name
}

/** Enumerated values: elements ("Field") of the project field's bundle. */
class EnumFieldType(name: String, multi: Boolean) : CustomFieldType(name, multi) {
    override val fieldEntityType get() = "BundleProjectCustomField"
    /**
     * Gives null when the field has no bundle or the bundle has no element of that name.
     */
    override fun fromString(value: String, field: Entity): Any? = field.getLink("bundle")?.let { BundleImpl.findElement(it, value) }
    override fun presentation(value: Any?): String? = (value as? Entity)?.getProperty("name") as String?
}

/** Users of the project field's user bundle. */
class UserFieldType(name: String, multi: Boolean) : CustomFieldType(name, multi) {
    override val fieldEntityType get() = "UserProjectCustomField"
    /**
     * The login must match exactly (case-sensitive). The first match among the bundle's users
     * wins, and there is null when none matches.
     */
    override fun fromString(value: String, field: Entity): Any? =
        field.getLink("bundle")?.let { bundle -> UserBundleImpl.getAllUsers(bundle).firstOrNull { it.getProperty("login") == value } }
    /**
     * Assumes the "User" persistent class is a UserImpl, since the cast is unchecked. Non-entities
     * give null.
     */
    override fun presentation(value: Any?): String? = (value as? Entity)?.let { (DnqUtils.getPersistentClassInstance(it, "User") as UserImpl).getVisibleName(it) }
}

/** The field types by name. */
object FieldTypes {
    /**
     * Names are the lookup keys. associateBy keeps the last of any equal names, so every name here
     * must be unique.
     */
    private val types: Map<String, CustomFieldType> = listOf(
        SimpleCustomFieldType("string", String::class.java),
        SimpleCustomFieldType("text", String::class.java),
        SimpleCustomFieldType("integer", Int::class.javaObjectType),
        SimpleCustomFieldType("float", Double::class.javaObjectType),
        SimpleCustomFieldType("period", Int::class.javaObjectType),
        DateFieldType(),
        EnumFieldType("enum[1]", false),
        EnumFieldType("enum[*]", true),
        UserFieldType("user[1]", false),
        UserFieldType("user[*]", true)
    ).associateBy { it.name }

    /**
     * A null or unknown name throws instead of returning null.
     */
    @JvmStatic
    fun get(name: String?): CustomFieldType = types[name] ?: throw IllegalArgumentException("Unknown custom field type $name")
}
