package jetbrains.youtrack.gaprest.db

import jetbrains.exodus.entitystore.Entity
import kotlin.reflect.KClass

/**
 * Wraps store entities into REST resource objects of a given class (made with its no-argument
 * constructor).
 */
object XodusDatabase {

    @JvmStatic
    fun <T : DatabaseEntity> wrap(clazz: Class<out T>, entity: Entity): T {
        // Throws when the class lacks an accessible no-argument constructor.
        val result = clazz.getDeclaredConstructor().newInstance()
        result.entity = entity
        return result
    }

    @JvmStatic
    fun <T : DatabaseEntity> wrap(clazz: KClass<out T>, entity: Entity): T = wrap(clazz.java, entity)
}

/**
 * The resource object of class T for this entity; null (unchecked) for a null entity.
 */
inline fun <reified T : DatabaseEntity> Entity?.wrap(): T = wrapNullable(T::class.java, this)

/**
 * For a null entity this returns null despite the non-null T; the unchecked cast lets it through.
 */
@Suppress("UNCHECKED_CAST")
fun <T : DatabaseEntity> wrapNullable(clazz: Class<T>, entity: Entity?): T =
        (if (entity == null) null else XodusDatabase.wrap(clazz, entity)) as T
