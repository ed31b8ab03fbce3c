package jetbrains.charisma.persistent

import jetbrains.youtrack.gaprest.db.MpsDatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.directed

/** An issue as a REST resource object. */
open class Issue : MpsDatabaseEntity() {
    companion object {
        /** The request parameter naming the activity categories to show. */
        const val ACTIVITY_TYPES_PARAM = "categories"
    }

    open val project: Project? by directed(Project::class)

    /**
     * The REST id is the store's entity id string, not the readable "SHORT-12" key.
     */
    override fun getId(): String = entity.toIdString()
}
