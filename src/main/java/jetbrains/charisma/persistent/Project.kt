package jetbrains.charisma.persistent

import jetbrains.youtrack.gaprest.db.MpsDatabaseEntity

/** A project as a REST resource object. */
open class Project : MpsDatabaseEntity()
