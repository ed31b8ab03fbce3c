package jetbrains.youtrack.gaprest.db

import com.fasterxml.jackson.annotation.JsonIgnore
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

/**
 * A database resource whose entity type has a persistent class; mpsClass is that class's
 * registered instance (subclasses may narrow it).
 */
open class MpsDatabaseEntity : DatabaseEntity() {

    /**
     * Looked up afresh on each read from the entity's current type, and kept out of JSON output.
     */
    @get:JsonIgnore
    open val mpsClass: BasePersistentClassImpl
        get() = DnqUtils.getPersistentClassInstance(entity, entity.type)
}
