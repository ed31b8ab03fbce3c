/*
 * Minimal record of a removed entity: its id, its author and its creation time, which default to
 * empty, null and zero.
 */
package jetbrains.youtrack.event.issue

import jetbrains.charisma.persistence.user.User
import jetbrains.gap.resource.Entity

open class EntityRemovedTarget(open val id: String = "",
                               open val author: User? = null,
                               open val created: Long = 0)
    : Entity()
