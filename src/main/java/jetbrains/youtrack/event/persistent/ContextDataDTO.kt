/*
 * Immutable value pairing a target entity id with its list of context data.
 */
package jetbrains.youtrack.event.persistent

import jetbrains.charisma.context.ContextData
import jetbrains.exodus.entitystore.EntityId

data class ContextDataDTO(val target: EntityId, val data: List<ContextData>)
