package jetbrains.charisma.persistent.queries

import jetbrains.youtrack.core.persistent.YouTrackQueryEngine
import org.springframework.stereotype.Component

/** The query engine of the transient store (bean "queryEngine"): ids of the types and names queries use. */
@Component("queryEngine")
class YouTrackTransientQueryEngine : YouTrackQueryEngine() {
    /**
     * These are getters, not stored values: each read asks the store for the id again.
     */
    val memberNamePropertyId: Int get() = store.getPropertyId("memberName", true)
    val persistentEventType: Int get() = store.getEntityTypeId("PersistentEvent", true)
    val importedPersistentEventType: Int get() = store.getEntityTypeId("ImportedPersistentEvent", true)
}
