/*
 * Holds an issue key in memory: a raw entity, turned into its project on each read, plus a number
 * that defaults to zero.
 */
package jetbrains.youtrack.event.gaprest.impl

import jetbrains.charisma.persistent.Project
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.helpers.kt

open class MemoryIssueKey(val entity: Entity? = null, override val numberInProject: Long = 0) : IssueKey {

    val `$type`: String
        get() = MemoryIssueKey::class.java.name

    override val project: Project?
        get() = entity.kt()
}
