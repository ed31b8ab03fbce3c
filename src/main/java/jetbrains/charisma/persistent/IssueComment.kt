package jetbrains.charisma.persistent

import jetbrains.youtrack.gaprest.db.MpsDatabaseEntity

/** A comment as a REST resource object. */
open class IssueComment : MpsDatabaseEntity()
