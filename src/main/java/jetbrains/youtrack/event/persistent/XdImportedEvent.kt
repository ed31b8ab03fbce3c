/*
 * Binds ImportedPersistentEventImpl to an XdAbstractEvent wrapper through a legacy entity type
 * companion, so entities of that type wrap as XdImportedEvent.
 */
package jetbrains.youtrack.event.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType

class XdImportedEvent(entity: Entity) : XdAbstractEvent(entity) {
  companion object : XdLegacyEntityType<ImportedPersistentEventImpl, XdImportedEvent>()
}
