package jetbrains.youtrack.core.persistent

import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.springframework.configuration.runtime.ServiceLocator

/** Ids, in the persistent store, of entity types and link names that raw queries use. */
open class YouTrackQueryEngine {
    /**
     * Fetched from the bean registry on every access, not cached.
     */
    protected val store: PersistentEntityStoreImpl
        get() = ServiceLocator.getBean("persistentEntityStore") as PersistentEntityStoreImpl

    /** The type id of comments. */
    fun _baseCommentType(): Int = store.getEntityTypeId("IssueComment", true)

    /** The link id of "attachments". */
    fun _attachmentsLinkId(): Int = store.getLinkId("attachments", true)
}
