/*
 * Value carrying an issue id, a subtasks-only flag and the optional previous project, groups and
 * users.
 */
package jetbrains.youtrack.event.persistent

import jetbrains.exodus.entitystore.EntityId

data class DirectDTO(override val issue: EntityId, val subtasksOnly: Boolean, val oldProject: EntityId?, val oldGroups: Iterable<EntityId>?, val oldUsers: Iterable<EntityId>?) : IssueContainingDTO
