/*
 * Entity id type for JSON refactoring data, adding nothing to PersistentEntityId.
 */
package jetbrains.youtrack.event.refactoring

import jetbrains.exodus.entitystore.PersistentEntityId

internal class EntityIdJson(typeId: Int, localId: Long) : PersistentEntityId(typeId, localId)
