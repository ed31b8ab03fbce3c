/*
 * Base for adapters of link changes, where the event's added and removed links are read as
 * entities of entityType. The text presentation is the name and a colon, followed by the removed
 * entities prefixed with a minus and then the added ones prefixed with a plus. The structured
 * presentations pair each entity with its subclass-supplied text. These changes are always
 * multi-valued and have no single old or new value.
 */
package jetbrains.youtrack.event.adapter

import jetbrains.youtrack.api.events.Event
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asQuery

abstract class EntityAssociationEventAdapter<T : XdEntity>(
        event: Event,
        val entityType: XdEntityType<T>
) : AbstractEventNotificationAdapter<T>(event) {

    override val isMultiValue: Boolean
        get() = true

    override val presentation: String
        get() {
            val sb = StringBuilder()
            // For example, name "Attachment" with removed "a.png" and added "b.txt" gives
            // "Attachment: -a.png +b.txt", and with nothing changed the result is "Attachment: ".
            sb.append(name).append(DELIMITER)
            val removed = removedValues.map { getMinusEntityPresentation(it) }
            val added = addedValues.map { getPlusEntityPresentation(it) }
            sb.append((removed + added).joinToString(separator = " "))
            return sb.toString()
        }

    override val addedPresentation: List<NamedValue<*>>
        get() {
            return addedValues.map { NamedValue(it, getEntityPresentation(it)) }
        }

    override val removedPresentation: List<NamedValue<*>>
        get() {
            return removedValues.map { NamedValue(it, getEntityPresentation(it)) }
        }

    /**
     * A null result is appended as the text "null" by the plus and minus variants, and it is kept
     * as null in addedPresentation and removedPresentation.
     */
    protected abstract fun getEntityPresentation(entity: T): String?

    protected open fun getMinusEntityPresentation(entity: T) = MINUS + getEntityPresentation(entity)

    protected open fun getPlusEntityPresentation(entity: T) = PLUS + getEntityPresentation(entity)

    /**
     * The smart variants give the same text as the plain ones here, and subclasses may override
     * them separately.
     */
    protected open fun getMinusEntitySmartPresentation(entity: T) = MINUS + getEntityPresentation(entity)

    protected open fun getPlusEntitySmartPresentation(entity: T) = PLUS + getEntityPresentation(entity)

    /**
     * This is null because a link change is described only through its added and removed values.
     */
    override val oldValue: T?
        get() {
            return null
        }

    override val newValue: T?
        get() {
            return null
        }

    override val removedValues: Iterable<T>
        get() {
            return event.removedLinks.asQuery(entityType).asIterable()
        }

    override val addedValues: Iterable<T>
        get() {
            return event.addedLinks.asQuery(entityType).asIterable()
        }

    companion object {

        private val MINUS = "-"
        private val PLUS = "+"
        private val DELIMITER = ": "
    }
}
