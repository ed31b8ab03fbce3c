package jetbrains.charisma.persistence.user

import jetbrains.youtrack.gaprest.db.DatabaseEntity

/** A user as a REST resource object. */
open class User : DatabaseEntity()
