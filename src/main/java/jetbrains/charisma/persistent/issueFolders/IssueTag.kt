package jetbrains.charisma.persistent.issueFolders

import jetbrains.youtrack.gaprest.db.MpsDatabaseEntity

/** A tag as a REST resource object. */
open class IssueTag : MpsDatabaseEntity()
