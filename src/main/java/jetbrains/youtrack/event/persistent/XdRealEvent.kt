/*
 * Binds PersistentEventImpl to an XdAbstractEvent wrapper via a legacy entity type companion, so
 * its entities wrap as XdRealEvent.
 */
package jetbrains.youtrack.event.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType

class XdRealEvent(entity: Entity) : XdAbstractEvent(entity) {
  companion object : XdLegacyEntityType<PersistentEventImpl, XdRealEvent>()
}
