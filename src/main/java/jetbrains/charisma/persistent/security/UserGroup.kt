package jetbrains.charisma.persistent.security

import jetbrains.youtrack.gaprest.db.DatabaseEntity

/** A group as a REST resource object. */
open class UserGroup : DatabaseEntity()
