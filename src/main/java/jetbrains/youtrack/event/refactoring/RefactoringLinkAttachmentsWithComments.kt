/*
 * Loads every ADD event whose target is a comment or an attachment, from both real and imported
 * events, sorted by timestamp, and feeds them in batches of 1000 to a CommentAttachmentLinker. The
 * linker collects consecutive events that share an author and timestamp, grouped per issue. When
 * either value changes, it closes the group by adding each issue's collected attachments to that
 * issue's comment. After the last batch the open group is linked, the totals are logged and the
 * refactoring is marked applied.
 */
package jetbrains.youtrack.event.refactoring

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.And
import jetbrains.exodus.query.LinkEqual
import jetbrains.exodus.query.LinkNotNull
import jetbrains.exodus.query.Or
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl
import jetbrains.youtrack.event.persistent.XdAbstractEvent
import jetbrains.youtrack.event.persistent.XdEventType
import jetbrains.youtrack.event.persistent.XdImportedEvent
import jetbrains.youtrack.event.persistent.XdRealEvent
import jetbrains.youtrack.event.rollback.DebugInfoMethods
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInBatches
import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.query
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.query.toList
import kotlinx.dnq.query.union
import kotlinx.dnq.toXd
import mu.KLogging

/**
 * Links attachments to the comment that was added in the same issue by the same author at the same moment.
 */
class RefactoringLinkAttachmentsWithComments : XdRefactoring() {

    /**
     * These link names are used both to build the query and to read each event's target in
     * process.
     */
    private val commentTargetLink: String = AbstractPersistentEventImpl.getTargetAssociationName(XdIssueComment.entityType)
    private val attachmentTargetLink: String = AbstractPersistentEventImpl.getTargetAssociationName(XdIssueAttachment.entityType)

    override fun apply(meta: XdApplicationMetaData) {
        val queryNode = And(
            LinkEqual("type", XdEventType.ADD.entity),
            Or(
                LinkNotNull(commentTargetLink),
                LinkNotNull(attachmentTargetLink)
            )
        )
        // The events are read into a fixed list inside a transient-store transaction; the
        // timestamp order is what lets process treat consecutive equal timestamps as one group.
        val events = DnqUtils.getTransientStore().transactional {
            union(
                XdRealEvent.query(queryNode),
                XdImportedEvent.query(queryNode)
            ).sortedBy(XdAbstractEvent::timestamp).toList()
        }

        val commentAttachmentLinker = CommentAttachmentLinker()
        processInBatches(events, "Link attachments with comments: %d comment/attachment events checked", 1000) { event ->
            commentAttachmentLinker.process(event)
        }
        // The last group is never closed by a later event, so it has to be linked here before the
        // totals are reported.
        commentAttachmentLinker.link()
        commentAttachmentLinker.report()
        markApplied()
    }

    inner class CommentAttachmentLinker {

        private var author: XdUser? = null
        private var timestamp: Long = 0
        private val linkers = linkedMapOf<XdIssue, PerIssueCommentAttachmentLinker>()

        var linkedComments: Int = 0
            private set
        var linkedAttachments: Int = 0
            private set

        fun process(event: XdAbstractEvent) {
            val nextAuthor = event.author
            val nextTimestamp = event.timestamp
            val nextIssue = event.issue
            // A group ends when the timestamp grows or the author differs. For example, a comment
            // and an attachment by one author at 1000 in one issue are linked together, while an
            // attachment at 1001 closes that group and starts a new one.
            if (nextTimestamp > timestamp || nextAuthor != author) {
                link()
                timestamp = nextTimestamp
                author = nextAuthor
            }
            val commentTarget = event.entity.getLink(commentTargetLink)
            if (commentTarget != null) {
                // A second comment in the same issue and group replaces the first, so the
                // attachments go to the last comment seen.
                linkers.getOrPut(nextIssue) { PerIssueCommentAttachmentLinker() }.setComment(commentTarget)
            } else {
                val attachmentTarget = event.entity.getLink(attachmentTargetLink)
                if (attachmentTarget != null) {
                    linkers.getOrPut(nextIssue) { PerIssueCommentAttachmentLinker() }.addAttachment(attachmentTarget)
                } else logger.warn {
                    "Skip event ${DebugInfoMethods.toDebugString(event.entity)} " +
                            "violated query - has no comment nor attachment as a target"
                }
            }
        }

        /**
         * Called at every group boundary and once at the end. linkedComments counts only issue
         * groups that produced at least one link, and linkedAttachments adds the size of each such
         * group.
         */
        fun link() {
            linkers.values.forEach {
                val links = it.createLinks()
                if (links > 0) {
                    linkedComments++
                    linkedAttachments += links
                }
            }
            // Resetting timestamp to 0 and author to null makes the next event open a fresh group.
            linkers.clear()
            timestamp = 0
            author = null
        }

        fun report() {
            logger.info {
                "Link attachments with comments: " +
                    "linked $linkedComments comments with $linkedAttachments attachments"
            }
        }
    }

    private class PerIssueCommentAttachmentLinker {

        private var comment: XdIssueComment? = null
        private val attachments = arrayListOf<XdIssueAttachment>()

        fun setComment(commentEntity: Entity) {
            comment = commentEntity.toXd()
        }

        fun addAttachment(attachmentEntity: Entity) {
            val attachment = attachmentEntity.toXd<XdIssueAttachment>()
            // An attachment flagged by either removal property is never collected.
            if (!attachment.removed && !attachment.isRemoved) {
                attachments.add(attachment)
            }
        }

        /**
         * Returns 0, adding nothing, when no attachments were collected, no comment was seen in
         * the group, or the comment's attachments are null; otherwise it adds them all, flushes
         * and returns their count.
         */
        fun createLinks(): Int {
            if (attachments.isEmpty()) return 0
            val comment = this.comment ?: return 0
            val attachments = comment.attachments ?: return 0
            attachments.addAll(this.attachments)
            flush()
            return this.attachments.size
        }
    }

    companion object : KLogging()
}
