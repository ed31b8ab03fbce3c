/*
 * Wraps a stored event entity: author, type, timestamp, memberName, corrupted and marker map
 * directly to entity links and properties. The id, issue, target, added and removed links and
 * property values are instead delegated to the legacy AbstractPersistentEventImpl, reached by
 * casting mpsType, always passing the wrapped entity. Callers read a change through
 * getOldPropertyValue and rewrite it through updatePropertyChange or the replace methods.
 */
package jetbrains.youtrack.event.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdNullableByteProp
import kotlinx.dnq.xdStringProp

abstract class XdAbstractEvent(entity: Entity) : XdEntity(entity) {

    /**
     * Binds this wrapper to the legacy implementation type that every mpsType cast below relies
     * on.
     */
    companion object : XdLegacyEntityType<AbstractPersistentEventImpl, XdAbstractEvent>()

    var author by xdLink1(XdUser)
    var type by xdLink1(XdEventType)
    var timestamp by xdLongProp()
    var memberName by xdStringProp()
    var corrupted by xdBooleanProp()
    var marker by xdNullableByteProp()

    val id: Long
        get() = (mpsType as AbstractPersistentEventImpl).getId(entity)

    val issue: XdIssue
        get() = (mpsType as AbstractPersistentEventImpl).getIssue(entity).toXd()

    var target: Entity
        get() = (mpsType as AbstractPersistentEventImpl).getTarget(entity)
        set(value) {
            (mpsType as AbstractPersistentEventImpl).setTarget(value, entity)
        }

    val addedLinks: Iterable<Entity>
        get() = (mpsType as AbstractPersistentEventImpl).getAddedLinks(entity)

    val removedLinks: Iterable<Entity>
        get() = (mpsType as AbstractPersistentEventImpl).getRemovedLinks(entity)


    /**
     * The old value is computed by the legacy implementation from the given new value and this
     * entity.
     */
    fun <T> getOldPropertyValue(newValue: Comparable<T>?): Comparable<T>? {
        return (mpsType as AbstractPersistentEventImpl).getOldPropertyValue(newValue, entity)
    }

    /**
     * Clears before setting, so afterwards the added links are exactly the given entities; an
     * empty iterable leaves none.
     */
    fun replaceAddedLinks(entities: Iterable<Entity>) {
        (mpsType as AbstractPersistentEventImpl).clearAddedLinks(entity)
        (mpsType as AbstractPersistentEventImpl).setAddedLinks(entities, entity)
    }


    /**
     * Same clear-then-set order as replaceAddedLinks, applied to removed links.
     */
    fun replaceRemovedLinks(entities: Iterable<Entity>) {
        (mpsType as AbstractPersistentEventImpl).clearRemovedLinks(entity)
        (mpsType as AbstractPersistentEventImpl).setRemovedLinks(entities, entity)
    }

    fun updatePropertyChange(oldValue: Comparable<*>, newValue: Comparable<*>) {
        (mpsType as AbstractPersistentEventImpl).setPropertyChange(oldValue, newValue, entity)
    }

    val isDeltaEncoded: Boolean
        get() = (mpsType as AbstractPersistentEventImpl).isDeltaEncoded(entity)
}
