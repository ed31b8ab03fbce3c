// Stand-in for the maker's typed layer (kotlinx.dnq): typed queries over entity iterables,
// evaluated in memory in the current session. Elements are wrapped by their own typed class.
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.query.And
import jetbrains.exodus.query.LinkEqual
import jetbrains.exodus.query.NodeBase
import jetbrains.exodus.query.PropertyEqual
import jetbrains.exodus.query.PropertyRange
import jetbrains.exodus.query.SortByProperty
import jetbrains.exodus.query.UnaryNot
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import kotlin.reflect.KProperty1

interface XdQuery<out T : XdEntity> {
    val entityType: XdEntityType<T>
    val entityIterable: EntityIterable
}

class XdQueryImpl<out T : XdEntity>(override val entityType: XdEntityType<T>, private val source: () -> EntityIterable) : XdQuery<T> {
    override val entityIterable: EntityIterable get() = source()
    override fun toString() = "XdQuery(${entityType.entityType})"
}

/** The targets of a to-many link of an entity; changes go to the link. */
class XdMutableQuery<T : XdEntity>(val owner: Entity, val linkName: String, override val entityType: XdEntityType<T>) : XdQuery<T> {
    override val entityIterable: EntityIterable get() = owner.getLinks(linkName)

    fun add(value: T) {
        owner.addLink(linkName, value.entity)
    }

    fun remove(value: T) {
        owner.deleteLink(linkName, value.entity)
    }

    fun clear() = owner.deleteLinks(linkName)

    override fun toString() = "XdMutableQuery($owner.$linkName)"
}

fun <T : XdEntity> XdMutableQuery<T>.addAll(elements: Iterable<T>) = elements.forEach { add(it) }

// ---- node builders: KProperty1 -> query tree node (DB name of the property)

private val KProperty1<*, *>.db: String get() = XdModel.dbName(name)

infix fun <R : XdEntity, T : Comparable<*>> KProperty1<R, T?>.eq(value: T?): NodeBase = PropertyEqual(db, value)
@JvmName("linkEq")
infix fun <R : XdEntity, T : XdEntity> KProperty1<R, T?>.eq(value: T?): NodeBase = LinkEqual(db, value?.entity)
infix fun <R : XdEntity, T : Comparable<*>> KProperty1<R, T?>.ne(value: T?): NodeBase = UnaryNot(PropertyEqual(db, value))
infix fun <R : XdEntity, T : Comparable<T>> KProperty1<R, T?>.gt(value: T): NodeBase = UnaryNot(PropertyRange(db, null, value)) and PropertyRange(db, value, null)
infix fun <R : XdEntity, T : Comparable<T>> KProperty1<R, T?>.le(value: T): NodeBase = PropertyRange(db, null, value)

infix fun NodeBase.and(that: NodeBase): NodeBase = And(this, that)

// ---- in-memory conditions for filter { } (evaluated per entity)

class XdSearchingNode(val matches: Boolean)

infix fun <V : Comparable<*>> V?.eq(value: V?): XdSearchingNode = XdSearchingNode(this == value)

// ---- query operations

private fun <T : XdEntity> XdQuery<T>.derive(source: () -> EntityIterable): XdQuery<T> = XdQueryImpl(entityType, source)

fun <T : XdEntity> XdQuery<T>.query(node: NodeBase): XdQuery<T> =
    derive { QueryOperations.query(entityIterable, entityType.entityType, node) }

/**
 * This stub calls the clause in memory on each wrapped entity, unlike xodus-dnq, which calls it
 * once on a searching proxy to build a query node that the store then evaluates.
 */
fun <T : XdEntity> XdQuery<T>.filter(clause: (T) -> XdSearchingNode): XdQuery<T> =
    derive { QueryOperations.asEntityIterable(entityIterable.filter { clause(wrapOf(it)).matches }) }

fun <T : XdEntity> XdQuery<T>.sortedBy(property: KProperty1<T, *>, asc: Boolean = true): XdQuery<T> =
    derive { QueryOperations.query(entityIterable, entityType.entityType, SortByProperty(null, property.db, asc)) }

infix fun <T : XdEntity> XdQuery<T>.union(that: XdQuery<T>): XdQuery<T> = derive { entityIterable.union(that.entityIterable) }
@JvmName("unionOf")
fun <T : XdEntity> union(a: XdQuery<T>, b: XdQuery<T>): XdQuery<T> = a union b

@Suppress("UNCHECKED_CAST")
private fun <T : XdEntity> XdQuery<T>.wrapOf(e: Entity): T = XdModel.wrap(e, entityType)

fun <T : XdEntity> XdQuery<T>.asSequence(): Sequence<T> = entityIterable.asSequence().map { wrapOf(it) }
fun <T : XdEntity> XdQuery<T>.asIterable(): Iterable<T> = Iterable { asSequence().iterator() }
fun <T : XdEntity> XdQuery<T>.toList(): List<T> = asSequence().toList()
fun <T : XdEntity> XdQuery<T>.firstOrNull(): T? = entityIterable.first?.let { wrapOf(it) }

/** The first element; on an empty query this gives null through the non-null type. */
fun <T : XdEntity> XdQuery<T>.first(): T = kotlinx.dnq.uncheckedCast(firstOrNull())
fun <T : XdEntity> XdQuery<T>.isNotEmpty(): Boolean = !entityIterable.isEmpty
operator fun <T : XdEntity> XdQuery<T>.contains(entity: T?): Boolean = entity != null && entityIterable.contains(entity.entity)

/** Entities of the iterable as a typed query of the given type. */
fun <T : XdEntity> Iterable<Entity>.asQuery(entityType: XdEntityType<T>): XdQuery<T> =
    XdQueryImpl(entityType) { QueryOperations.asEntityIterable(this) }
