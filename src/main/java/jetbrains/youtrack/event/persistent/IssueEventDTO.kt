/*
 * Records one issue event: its type, the id of the issue and the id of the persistent event
 * entity.
 */
package jetbrains.youtrack.event.persistent

import jetbrains.charisma.event.InMemoryEventType
import jetbrains.exodus.entitystore.EntityId

data class IssueEventDTO(val type: InMemoryEventType, override val issue: EntityId, override val persistentEvent: EntityId) : PersistentEventContainingDTO, IssueContainingDTO
