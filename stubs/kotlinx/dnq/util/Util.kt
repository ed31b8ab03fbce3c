// Stand-in for the maker's typed layer (kotlinx.dnq): reflection helpers and change checks.
package kotlinx.dnq.util

import jetbrains.exodus.entitystore.PersistentStoreTransaction
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import java.util.Arrays
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.full.companionObjectInstance

/** The companion (typed entity type) of the class. */
@Suppress("UNCHECKED_CAST")
val <T : XdEntity> KClass<T>.entityType: XdEntityType<T>
    get() = companionObjectInstance as? XdEntityType<T> ?: throw IllegalArgumentException("$this has no XdEntityType companion")

/** The name under which the property is stored. */
fun KProperty<*>.getDBName(entityType: XdEntityType<*>): String = XdModel.dbName(name)

/** Whether the property (or link) of the entity changed in the current session (set, for a new entity). */
fun XdEntity.hasChanges(property: KProperty<*>): Boolean {
    // getDBName ignores entityType here and reads the global map in XdModel. kotlinx.dnq resolves
    // the name per entity type.
    val txn = DnqUtils.getCurrentPersistentSession() as? PersistentStoreTransaction ?: return false
    val now = txn.getWorking(entity.id) ?: return false
    val n = XdModel.dbName(property.name)
    val before = txn.getOriginal(entity.id)
        ?: return now.props.containsKey(n) || now.blobs.containsKey(n) || !now.links[n].isNullOrEmpty()
    return before.props[n] != now.props[n] || !Arrays.equals(before.blobs[n], now.blobs[n]) ||
        (before.links[n] ?: emptySet<Any>()) != (now.links[n] ?: emptySet<Any>())
}
