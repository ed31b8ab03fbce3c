package jetbrains.youtrack.core.legacy

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType

/**
 * The typed entity type of a persistent class L, wrapping entities as X. The entity type name is
 * the persistent class's "__ENTITY_TYPE__" (else its simple name without "Impl"); mpsType is the
 * persistent class instance registered for that name.
 */
abstract class XdLegacyEntityType<L : BasePersistentClassImpl, X : XdEntity> : XdEntityType<X>() {
    private val typeArguments: Array<java.lang.reflect.Type> by lazy {
        var c: Class<*> = javaClass
        // Climbs to the direct subclass of XdLegacyEntityType; it must name concrete classes for L
        // and X, or the casts below fail.
        while (c.superclass != XdLegacyEntityType::class.java) c = c.superclass
        (c.genericSuperclass as ParameterizedType).actualTypeArguments
    }

    private val legacyClass: Class<*> get() = typeArguments[0] as Class<*>

    @Suppress("UNCHECKED_CAST")
    private val xdClass: Class<X> get() = typeArguments[1] as Class<X>

    override val entityType: String by lazy {
        try {
            // The static field is read reflectively, even when private, and must hold a String.
            legacyClass.getDeclaredField("__ENTITY_TYPE__").let { it.isAccessible = true; it.get(null) as String }
        } catch (e: NoSuchFieldException) {
            // For example ProjectImpl gives "Project".
            legacyClass.simpleName.removeSuffix("Impl")
        }
    }

    /** The registered persistent class instance of the type. */
    @Suppress("UNCHECKED_CAST")
    val mpsType: L
        get() = DnqUtils.getPersistentClassInstance(null, entityType) as L

    /** The persistent class instance of the entity's own type. */
    fun getMpsType(x: X): BasePersistentClassImpl = DnqUtils.getPersistentClassInstance(x.entity, x.entity.type)

    /** Wraps with X; for an abstract X, with the typed class of the entity's own type. */
    @Suppress("UNCHECKED_CAST")
    override fun wrap(entity: Entity): X {
        if (Modifier.isAbstract(xdClass.modifiers)) {
            val own = XdModel.typeOf(entity)
            // Throwing when the model maps the entity back to this type keeps an abstract X from
            // recursing into itself.
            if (own == null || own === this) throw IllegalStateException("No typed class for entity type ${entity.type}")
            return own.wrap(entity) as X
        }
        // X needs a public constructor taking one Entity.
        return xdClass.getConstructor(Entity::class.java).newInstance(entity)
    }
}

/** Flushes the current transaction. */
fun flush() {
    DnqUtils.getCurrentTransientSession().flush()
}
