package jetbrains.youtrack.persistent.listeners

import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.listener.removeListener
import java.lang.reflect.ParameterizedType
import javax.annotation.PostConstruct
import javax.annotation.PreDestroy
import kotlin.reflect.full.companionObjectInstance

/**
 * A bean that hears the changes of entities of type T: registered with the store when the bean is
 * made (for T's entity type, found from T's companion), removed when the bean is destroyed.
 */
abstract class LocalXdListener<T : XdEntity> : XdEntityListener<T> {
    @Suppress("UNCHECKED_CAST")
    private val entityType: XdEntityType<T> by lazy {
        var c: Class<*> = javaClass
        // Climbs to the class that extends LocalXdListener directly, so a further subclass still
        // finds T.
        while (c.superclass != LocalXdListener::class.java) c = c.superclass
        // T must be a concrete class there; a type variable would fail this cast.
        val xdClass = (c.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<*>
        // T's companion must be its XdEntityType, as each Xd class here declares.
        xdClass.kotlin.companionObjectInstance as XdEntityType<T>
    }

    @PostConstruct
    fun registerListener() {
        entityType.addListener(DnqUtils.getTransientStore(), this)
    }

    @PreDestroy
    fun unregisterListener() {
        entityType.removeListener(DnqUtils.getTransientStore(), this)
    }
}
