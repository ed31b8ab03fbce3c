/*
 * Base for adapters of custom field changes, named by the field prototype's presentation. For
 * multi-value fields the text form lists removed and added values with minus and plus signs;
 * otherwise it joins the old and new values with an arrow. The structured forms take the event's
 * removed and added link entities and render each one through getPresentation with the prototype.
 */
package jetbrains.youtrack.event.adapter

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.category.getPresentation

abstract class EntityCustomFieldEventAdapter(
        event: Event,
        val prototype: XdCustomFieldPrototype
) : AbstractEventNotificationAdapter<String?>(event) {

  override val name: String
    get() = prototype.presentation

  override val presentation: String
    get() {
      val sb = StringBuilder(name)
      sb.append(DELIMITER)
      if (isMultiValue) {
          // A null collection becomes an empty list, so only the name and delimiter remain.
          val removed = removedValues?.map { MINUS + it }.orEmpty()
          val added = addedValues?.map { PLUS + it }.orEmpty()
          sb.append((removed + added).joinToString(separator = " "))
      } else {
        // For example, old "Open" and new "Fixed" give "State: Open→Fixed", and a null value
        // appears as "null".
        sb.append(oldValue).append(CHANGE).append(newValue)
      }
      return sb.toString()
    }

  override val removedPresentation: List<NamedValue<*>>
    get() = event.removedLinks.map { entity: Entity? ->
        NamedValue(entity, getFieldValuePresentation(entity))
    }

  override val addedPresentation: List<NamedValue<*>>
    get() = event.addedLinks.map { entity: Entity? ->
        NamedValue(entity, getFieldValuePresentation(entity))
    }

  protected fun getFieldValuePresentation(value: Entity?): String {
    return getPresentation(event, prototype, value)
  }

  companion object {
    private val PLUS = "+"
    private val MINUS = "-"
    private val DELIMITER = ": "
    // Arrow between the old and the new value
    private val CHANGE = "\u2192"
  }
}
