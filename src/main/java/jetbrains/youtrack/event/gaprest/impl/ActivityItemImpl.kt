/*
 * Adapts one Event to the ActivityItem shape by reading every value from it lazily on each access.
 * Subclasses override added and removed for specific event kinds and reach the event through the
 * event property. That property throws when no event was given, so an instance built with the
 * no-arg constructor fails on any read.
 */
package jetbrains.youtrack.event.gaprest.impl

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.charisma.keyword.FilterField
import jetbrains.charisma.keyword.filterFieldAwareCollection
import jetbrains.charisma.persistence.user.User
import jetbrains.gap.resource.Entity
import jetbrains.xodus.lang.get
import jetbrains.youtrack.api.events.AbstractEventCategory
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.event.gaprest.ActivityItem
import jetbrains.youtrack.gaprest.db.wrap

open class ActivityItemImpl @JvmOverloads constructor(@field:JsonIgnore private val _event: Event? = null) : ActivityItem {

    open val `$type`: String
        get() = this.javaClass.name

    override val id: String
        get() {
            // A missing entity falls back to "0-0", so the id always has two parts.
            val primaryId = event.primaryEntity?.toIdString() ?: "0-0"
            val secondaryId = event.secondaryEntity?.toIdString() ?: "0-0"
            // The secondary id comes first and is joined to the primary id with a dot. For
            // example, if only the primary entity is missing, the id ends in ".0-0".
            return "$secondaryId.$primaryId"
        }

    override val type: String
        get() = event.type["__ENUM_CONST_NAME__"] as String

    override val category: EventCategory
        get() = event.category

    override val author: User
        get() = event.author.wrap<User>()

    override val timestamp: Long?
        get() = event.timestamp

    /**
     * The category decides how the raw target is wrapped, and the result is cast to the REST
     * Entity type.
     */
    override val target: Entity?
        get() = event.category.wrapTarget(event.target) as Entity?

    override val targetMember: String?
        get() = event.memberName

    /**
     * For a property change this is the old raw value. Otherwise it is the list of removed links,
     * each wrapped by the event's category.
     */
    override val removed: Any?
        get() = if (event.isPropertyChange) {
            event.oldPropertyValue
        } else {
            val category = event.category
            event.removedLinks.map { category.wrapLink(it) }
        }

    /**
     * This mirrors removed: the new raw value for a property change, or otherwise the wrapped
     * added links.
     */
    override val added: Any?
        get() = if (event.isPropertyChange) {
            event.newPropertyValue
        } else {
            val category = event.category
            event.addedLinks.map { category.wrapLink(it) }
        }

    /**
     * Only categories that extend AbstractEventCategory can supply a field, so for any other
     * category this is null.
     */
    override val field: FilterField?
        get() = (event.category as? AbstractEventCategory)?.getField(event)?.let { filterFieldAwareCollection.wrap(it) }

    @get:JsonIgnore
    val event: Event
        get() {
            // Throws here, instead of returning null, so that every getter above can treat the
            // event as non-null.
            _event ?: throw RuntimeException("Activity item entity is not initialized")
            return _event
        }

}
