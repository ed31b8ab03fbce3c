package jetbrains.youtrack.gaprest.db.helpers

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KClass

/**
 * A to-one link of a database resource, named like the Kotlin property, wrapped as the given class;
 * null when the link is unset.
 */
fun <T : DatabaseEntity> directed(clazz: KClass<T>): ReadOnlyProperty<DatabaseEntity, T?> =
        ReadOnlyProperty { thisRef, property -> thisRef.entity.getLink(property.name)?.let { XodusDatabase.wrap(clazz, it) } }

/**
 * The resource object (of the expected class) for this entity, or null for a null entity.
 */
inline fun <reified T : DatabaseEntity> Entity?.kt(): T? = this?.let { XodusDatabase.wrap(T::class.java, it) }
