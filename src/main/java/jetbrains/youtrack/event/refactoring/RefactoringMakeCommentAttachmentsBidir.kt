/*
 * Makes the comment–attachment association navigable from the attachment side. In one exclusive
 * transaction of the persistent entity store it walks the comments found through the attachments
 * link and sets each attachment's "comment" link back to its comment. Because requireTnx returns
 * false, apply opens its own transactions, and markApplied runs afterwards in a separate
 * transient-store transaction.
 */
package jetbrains.youtrack.event.refactoring

import jetbrains.exodus.entitystore.PersistentStoreTransaction
import jetbrains.exodus.entitystore.iterate.EntitiesWithLinkIterable
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.persistent.YouTrackQueryEngine
import jetbrains.youtrack.gaprest.persistentEntityStore
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.refactoring.XdRefactoring

open class RefactoringMakeCommentAttachmentsBidir : XdRefactoring() {

    override fun requireTnx() = false

    override fun apply(meta: XdApplicationMetaData) {
        val engine = ServiceLocator.getBean("queryEngine") as YouTrackQueryEngine
        persistentEntityStore.executeInExclusiveTransaction {
            val txn = it as PersistentStoreTransaction
            val iter = EntitiesWithLinkIterable(txn, engine._baseCommentType(), engine._attachmentsLinkId()).iterator()
            while(iter.hasNext()) {
                val comment = iter.next()
                val attachmentsIter = comment.getLinks("attachments").iterator()
                while (attachmentsIter.hasNext()) {
                    val attachment = attachmentsIter.next()
                    // setLink keeps a single target, so an attachment listed under two comments
                    // ends up pointing to whichever comment is iterated last.
                    attachment.setLink("comment", comment)
                }
            }
        }
        DnqUtils.getTransientStore().transactional {
            markApplied()
        }
    }
}
