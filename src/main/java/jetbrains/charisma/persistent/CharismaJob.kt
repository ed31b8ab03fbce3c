package jetbrains.charisma.persistent

import jetbrains.youtrack.persistent.XdIssue
import webr.framework.controller.Job

/** A background job about one issue; its id is the issue's entity id, so one job per issue is queued. */
abstract class CharismaJob(issue: XdIssue) : Job() {
    init {
        // Set in init so that every job for the same issue carries the same id.
        id = issue.entity.toIdString()
    }
}
