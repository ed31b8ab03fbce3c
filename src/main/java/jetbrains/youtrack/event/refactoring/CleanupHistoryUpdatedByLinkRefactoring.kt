/*
 * Clears the historyUpdatedBy link on each Issue in one raw store transaction. It then marks the
 * refactoring applied in a separate transient-store transaction. Any exception is logged as a
 * warning and not rethrown.
 */
package jetbrains.youtrack.event.refactoring

import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.gaprest.persistentEntityStore
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.refactoring.XdRefactoring
import mu.KLogging

class CleanupHistoryUpdatedByLinkRefactoring : XdRefactoring() {
    /**
     * Returns false because apply opens its own transactions.
     */
    override fun requireTnx() = false
    override fun apply(meta: XdApplicationMetaData) {
        try {
            // The refactoring is marked applied only after the link clearing is committed, so a
            // failure leaves it unmarked.
            persistentEntityStore.executeInTransaction { txn ->
                txn.findWithLinks("Issue", "historyUpdatedBy").forEach { entity ->
                    entity.setLink("historyUpdatedBy", null)
                }
            }
            DnqUtils.getTransientStore().transactional {
                markApplied()
            }
        } catch (e: Exception) {
            logger.warn("'$name' refactoring failed", e)
        }
    }

    companion object : KLogging()
}
