package jetbrains.charisma.persistent.issue

import jetbrains.youtrack.gaprest.db.MpsDatabaseEntity

/** An attachment as a REST resource object. */
open class IssueAttachment : MpsDatabaseEntity()
