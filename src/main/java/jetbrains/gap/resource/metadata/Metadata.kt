package jetbrains.gap.resource.metadata

import kotlin.properties.ReadOnlyProperty

/**
 * A resource object that can read a stored value by name (for database-backed resources: the
 * entity's property of that name).
 */
interface PropertyReader {
    /**
     * Null means unset; long() then reads 0, and a stored Int widens to Long.
     */
    fun readProperty(name: String): Any?
}

/**
 * A read-only Long field of a resource object, read from the stored property named like the Kotlin
 * property; an unset value reads as 0.
 */
fun long(): ReadOnlyProperty<PropertyReader, Long> =
        ReadOnlyProperty { thisRef, property -> (thisRef.readProperty(property.name) as Number?)?.toLong() ?: 0L }
