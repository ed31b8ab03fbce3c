/*
 * A simple field stores one issue property whose valueClass decides parsing and ordering.
 * Same-class values sort naturally, others by their text. Helpers also look up the text type and a
 * required named prototype.
 */
package jetbrains.charisma.customfields.simple.common

import jetbrains.charisma.customfields.persistence.CustomFieldType
import jetbrains.charisma.customfields.persistence.FieldTypes
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity

/** A type whose value is one property of the issue, of the given class. */
open class SimpleCustomFieldType(name: String, val valueClass: Class<*>) : CustomFieldType(name, false) {
    /**
     * Simple fields use plain project-field entities with no bundle link.
     */
    override val fieldEntityType get() = "ProjectCustomField"

    /**
     * Numbers are trimmed, so " 42 " gives 42 for an integer field; bad text throws
     * NumberFormatException, and any other class parses as Long.
     */
    override fun fromString(value: String, field: Entity): Any? = when (valueClass) {
        // Strings keep surrounding spaces.
        String::class.java -> value
        Int::class.javaObjectType -> value.trim().toInt()
        Double::class.javaObjectType -> value.trim().toDouble()
        else -> value.trim().toLong()
    }

    override fun presentation(value: Any?): String? = value?.toString()

    /**
     * Ints 9 and 10 compare numerically, 9 first; an Int against a String falls back to text,
     * where "10" sorts before "9".
     */
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: Any, b: Any): Int =
        if (a is Comparable<*> && a.javaClass == b.javaClass) (a as Comparable<Any>).compareTo(b) else super.compare(a, b)
}

/** Multi-line text. */
val textFieldType: CustomFieldType get() = FieldTypes.get("text")

/** Names a custom field the program relies on. */
class PrototypeRef(val name: String)

/**
 * Throws instead of returning null when no prototype has that name.
 */
fun PrototypeRef.getXdPrototype(): XdCustomFieldPrototype =
    XdCustomFieldPrototype.findByName(name) ?: throw IllegalStateException("No custom field $name")
