/*
 * Exposes the fixed set of event kinds as persistent enum entities. Each constant is looked up by
 * wrapping the matching EventTypeImpl entity through the legacy entity type companion.
 */
package jetbrains.youtrack.event.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.EventTypeImpl
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.XdEnumEntity

class XdEventType(entity: Entity) : XdEnumEntity(entity) {
  companion object : XdLegacyEntityType<EventTypeImpl, XdEventType>() {
    /**
     * Each getter is a custom get(), so wrap runs again on every access instead of the result
     * being stored in a field.
     */
    val ADD: XdEventType get() = wrap(EventTypeImpl.ADD.get())
    val REMOVE: XdEventType get() = wrap(EventTypeImpl.REMOVE.get())
    val MODIFY: XdEventType get() = wrap(EventTypeImpl.MODIFY.get())
    val MODIFY_PROPERTY: XdEventType get() = wrap(EventTypeImpl.MODIFY_PROPERTY.get())
    val MODIFY_LINK: XdEventType get() = wrap(EventTypeImpl.MODIFY_LINK.get())
    val MODIFY_STUB: XdEventType get() = wrap(EventTypeImpl.MODIFY_STUB.get())
  }
}
