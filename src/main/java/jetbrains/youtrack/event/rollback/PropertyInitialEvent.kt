/*
 * Builds a synthetic property-change event for the starting value of an issue property. It has no
 * old value, uses the given initial value as its new value, and has no link changes. Its timestamp
 * and author are read from the issue on each call.
 */
package jetbrains.youtrack.event.rollback

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import jetbrains.youtrack.event.persistent.XdEventType

class PropertyInitialEvent(private val issue : Entity, private val propName : String, private val initValue : Comparable<*>?) : CategorizableEvent() {
    override fun getTarget(): Entity {
        return issue
    }

    override fun getOldPropertyValue(): Nothing? {
        return null
    }

    override fun getNewPropertyValue(): Comparable<*>? {
        return initValue
    }

    override fun getAddedLinks(): EntityIterableBase {
        // The elvis check turns a null platform-typed EMPTY into an exception instead of returning
        // null.
        return EntityIterableBase.EMPTY ?: throw RuntimeException("Empty iterable is not initialized")
    }

    override fun getRemovedLinks(): EntityIterableBase {
        return EntityIterableBase.EMPTY ?: throw RuntimeException("Empty iterable is not initialized")
    }

    override fun getMarker(): Byte {
        return 0
    }

    override fun getTimestamp(): Long {
        // The cast throws if the issue has no created property or if that property is not a Long.
        return issue.getProperty("created") as Long
    }

    override fun getType(): Entity {
        return XdEventType.MODIFY_PROPERTY.entity
    }

    override fun getIssue(): Entity {
        return issue
    }

    override fun isVisible(): Boolean {
        return true
    }

    override fun getId(): Long {
        return 0
    }

    override fun getPrimaryEntity(): Nothing? {
        return null
    }

    override fun getMemberName(): String {
        return propName
    }

    override fun getAuthor(): Entity {
        // This throws rather than returning null when the issue has no reporter link.
        return issue.getLink("reporter") ?: throw RuntimeException("Issue $issue with undefined reporter")
    }

    override fun getProject(): Nothing? {
        return null
    }

    override fun isPropertyChange(): Boolean {
        return true
    }


}
