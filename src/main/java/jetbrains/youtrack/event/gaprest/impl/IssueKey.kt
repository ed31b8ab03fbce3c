package jetbrains.youtrack.event.gaprest.impl

import jetbrains.charisma.persistent.Project

/** An issue's number in a project (its current one or one it was in before). */
interface IssueKey {
    val numberInProject: Long
    /**
     * Null when the key has no project.
     */
    val project: Project?
}
