/*
 * Data holder pairing an issue with message texts and their author.
 */
package jetbrains.youtrack.event.persistent

import jetbrains.exodus.entitystore.EntityId

data class MessageDTO(override val issue: EntityId, val messages: List<String>, val author: EntityId) : IssueContainingDTO
