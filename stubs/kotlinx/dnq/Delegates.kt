// Stand-in for the maker's typed layer (kotlinx.dnq): property and link delegates reading and
// writing the underlying entity. The DB name is dbName, else the Kotlin property name. Booleans
// store false as "not set". Links and TEXT properties are recorded in the model metadata.
package kotlinx.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.AssociationEndCardinality
import jetbrains.exodus.query.metadata.AssociationType
import jetbrains.exodus.query.metadata.PropertyType
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.query.XdMutableQuery
import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

open class XdPropertyDelegate<R : XdEntity, T>(
    private val dbName: String?,
    private val read: (Entity, String) -> T,
    private val write: (Entity, String, T) -> Unit,
    private val onProvide: (R, String) -> Unit = { _, _ -> }
) : ReadWriteProperty<R, T> {
    private var name: String? = null

    operator fun provideDelegate(thisRef: R, property: KProperty<*>): ReadWriteProperty<R, T> {
        val n = dbName ?: property.name
        name = n
        XdModel.registerDbName(property.name, n)
        onProvide(thisRef, n)
        return this
    }

    private fun name(property: KProperty<*>) = name ?: dbName ?: property.name

    override fun getValue(thisRef: R, property: KProperty<*>): T = read(thisRef.entity, name(property))

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) = write(thisRef.entity, name(property), value)
}

class XdLinksDelegate<R : XdEntity, T : XdEntity>(
    private val dbName: String?,
    private val type: XdEntityType<T>,
    private val cardinality: AssociationEndCardinality
) : ReadOnlyProperty<R, XdMutableQuery<T>> {
    private var name: String? = null

    operator fun provideDelegate(thisRef: R, property: KProperty<*>): ReadOnlyProperty<R, XdMutableQuery<T>> {
        val n = dbName ?: property.name
        name = n
        XdModel.registerDbName(property.name, n)
        registerLink(thisRef, n, type, cardinality)
        return this
    }

    override fun getValue(thisRef: R, property: KProperty<*>): XdMutableQuery<T> =
        XdMutableQuery(thisRef.entity, name ?: dbName ?: property.name, type)
}

private fun registerLink(owner: XdEntity, name: String, target: XdEntityType<*>, cardinality: AssociationEndCardinality) {
    val model = DnqUtils.getModelMetaData()
    val ownerType = owner.entity.type
    if (model.getEntityMetaData(ownerType)?.getAssociationEndMetaData(name) == null) {
        model.addAssociationEnd(ownerType, target.entityType, AssociationType.Directed, name, cardinality, null)
    }
}

private fun setProp(e: Entity, n: String, v: Comparable<*>?) {
    if (v == null) e.deleteProperty(n) else e.setProperty(n, v)
}

fun <R : XdEntity> xdStringProp(dbName: String? = null, trimmed: Boolean = false) =
    XdPropertyDelegate<R, String?>(dbName, { e, n -> e.getProperty(n) as String? }, { e, n, v -> setProp(e, n, if (trimmed) v?.trim() else v) })

/**
 * The unique flag is ignored and an unset value reads as "" in this stub, unlike xodus-dnq, which
 * checks uniqueness when the session is flushed and throws when an unset required property is
 * read.
 */
fun <R : XdEntity> xdRequiredStringProp(dbName: String? = null, unique: Boolean = false, trimmed: Boolean = false) =
    XdPropertyDelegate<R, String>(dbName, { e, n -> e.getProperty(n) as String? ?: "" }, { e, n, v -> setProp(e, n, if (trimmed) v.trim() else v) })

fun <R : XdEntity> xdLongProp(dbName: String? = null) =
    XdPropertyDelegate<R, Long>(dbName, { e, n -> (e.getProperty(n) as Number?)?.toLong() ?: 0L }, { e, n, v -> setProp(e, n, v) })

fun <R : XdEntity> xdNullableLongProp(dbName: String? = null) =
    XdPropertyDelegate<R, Long?>(dbName, { e, n -> (e.getProperty(n) as Number?)?.toLong() }, { e, n, v -> setProp(e, n, v) })

fun <R : XdEntity> xdBooleanProp(dbName: String? = null) =
    XdPropertyDelegate<R, Boolean>(dbName, { e, n -> e.getProperty(n) == true }, { e, n, v -> setProp(e, n, if (v) true else null) })

fun <R : XdEntity> xdNullableByteProp(dbName: String? = null) =
    XdPropertyDelegate<R, Byte?>(dbName, { e, n -> (e.getProperty(n) as Number?)?.toByte() }, { e, n, v -> setProp(e, n, v) })

/** A text stored as a blob string (PropertyType.TEXT in the metadata). */
fun <R : XdEntity> xdBlobStringProp(dbName: String? = null) =
    XdPropertyDelegate<R, String?>(dbName, { e, n -> e.getBlobString(n) },
        { e, n, v -> if (v == null) e.deleteBlob(n) else e.setBlobString(n, v) },
        { r, n -> DnqUtils.getModelMetaData().addPropertyMetaData(r.entity.type, n, PropertyType.TEXT) })

fun <R : XdEntity, T : XdEntity> xdLink0_1(type: XdEntityType<T>, dbName: String? = null) =
    XdPropertyDelegate<R, T?>(dbName, { e, n -> e.getLink(n)?.let { XdModel.wrap(it, type) } }, { e, n, v -> e.setLink(n, v?.entity) },
        { r, n -> registerLink(r, n, type, AssociationEndCardinality._0_1) })

/** A required to-one link; reading an unset one gives null through the non-null type. */
fun <R : XdEntity, T : XdEntity> xdLink1(type: XdEntityType<T>, dbName: String? = null) =
    XdPropertyDelegate<R, T>(dbName, { e, n -> uncheckedCast<T>(e.getLink(n)?.let { XdModel.wrap(it, type) }) }, { e, n, v -> e.setLink(n, v.entity) },
        { r, n -> registerLink(r, n, type, AssociationEndCardinality._1) })

fun <R : XdEntity, T : XdEntity> xdLink0_N(type: XdEntityType<T>, dbName: String? = null) =
    XdLinksDelegate<R, T>(dbName, type, AssociationEndCardinality._0_n)

/** Passes a possibly null value through a non-null type parameter (no null check is generated). */
@Suppress("UNCHECKED_CAST")
fun <T> uncheckedCast(value: Any?): T = value as T
