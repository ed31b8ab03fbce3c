// Stand-in for the maker's typed layer (kotlinx.dnq): registry of typed entity types by entity
// type name. Companions register themselves when their class is loaded; registerNodes or
// scanPackages loads them up front (needed so that toXd finds subclasses not used yet).
package kotlinx.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider
import org.springframework.core.type.filter.AssignableTypeFilter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.full.companionObjectInstance

object XdModel {
    private val byType = ConcurrentHashMap<String, XdEntityType<*>>()
    private val pendingTypes = CopyOnWriteArrayList<XdEntityType<*>>()
    private val dbNames = ConcurrentHashMap<String, String>()

    internal fun pending(type: XdEntityType<*>) {
        pendingTypes.add(type)
    }

    private fun drain() {
        while (pendingTypes.isNotEmpty()) {
            val t = pendingTypes.removeAt(0)
            register(t)
        }
    }

    private fun register(t: XdEntityType<*>) {
        val name = t.entityType
        byType.putIfAbsent(name, t)
        val model = DnqUtils.getModelMetaData()
        model.addEntityMetaData(name)
        // super type from the typed class hierarchy, unless the persistent classes gave one
        val xdClass = t.javaClass.enclosingClass ?: return
        if (model.getEntityMetaData(name)?.superType == null) {
            val superType = (xdClass.superclass?.kotlin?.companionObjectInstance as? XdEntityType<*>)?.entityType
            if (superType != null && superType != name) model.setSuperType(name, superType)
        }
    }

    fun registerNode(type: XdEntityType<*>) {
        drain()
        register(type)
    }

    /** Loads every XdEntity subclass under the packages and registers its companion. */
    fun scanPackages(vararg packages: String) {
        val scanner = object : ClassPathScanningCandidateComponentProvider(false) {
            override fun isCandidateComponent(beanDefinition: org.springframework.beans.factory.annotation.AnnotatedBeanDefinition) =
                beanDefinition.metadata.isIndependent
        }
        scanner.addIncludeFilter(AssignableTypeFilter(XdEntity::class.java))
        for (p in packages) {
            for (bd in scanner.findCandidateComponents(p)) {
                val c = Class.forName(bd.beanClassName)
                (c.kotlin.companionObjectInstance as? XdEntityType<*>)?.let { registerNode(it) }
            }
        }
    }

    operator fun get(entityType: String): XdEntityType<*>? {
        drain()
        return byType[entityType]
    }

    /** The typed type of the entity's type or of its nearest super type that has one. */
    fun typeOf(entity: Entity): XdEntityType<*>? {
        val model = DnqUtils.getModelMetaData()
        var type: String? = entity.type
        while (type != null) {
            get(type)?.let { return it }
            type = model.getEntityMetaData(type)?.superType
        }
        return null
    }

    /** Wraps with the entity's own typed type; the fallback is used when none is known. */
    @Suppress("UNCHECKED_CAST")
    fun <T : XdEntity> wrap(entity: Entity, fallback: XdEntityType<T>): T {
        val own = get(entity.type)
        return (own ?: fallback).wrap(entity) as T
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : XdEntity> toXd(entity: Entity, clazz: Class<T>): T {
        get(entity.type)?.let { return it.wrap(entity) as T }
        (clazz.kotlin.companionObjectInstance as? XdEntityType<*>)?.let { registerNode(it) }
        val t = typeOf(entity) ?: throw IllegalStateException("No typed class for entity type ${entity.type}")
        return t.wrap(entity) as T
    }

    /**
     * Keyed by property name alone across all classes, so the first dbName registered for a name
     * wins. kotlinx.dnq keeps the name per property of each class.
     */
    internal fun registerDbName(propertyName: String, dbName: String) {
        if (propertyName != dbName) dbNames.putIfAbsent(propertyName, dbName)
    }

    fun dbName(propertyName: String): String = dbNames[propertyName] ?: propertyName
}
