/*
 * Classifies changes to the "attachments" member of issue comments under "COMMENT_ATTACHMENTS".
 * Matching is delegated to EntityMemberEventCategory. The target is wrapped as IssueComment while
 * the linked entity is wrapped as IssueAttachment, so the comment is the owner and the attachment
 * is the link. Activity items and proxy events are built fresh for each event.
 */
package jetbrains.youtrack.event.category.comment

import jetbrains.charisma.persistent.IssueComment
import jetbrains.charisma.persistent.issue.IssueAttachment
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.AbstractEventCategory
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.category.EntityMemberEventCategory
import jetbrains.youtrack.event.gaprest.impl.CommentAttachmentsActivityItem
import jetbrains.youtrack.event.security.CommentAttachmentsProxyEvent
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.persistent.XdIssueComment
import org.springframework.stereotype.Service

@Service("commentAttachmentsCategory")
class CommentAttachmentsCategory : AbstractEventCategory("COMMENT_ATTACHMENTS"), EntityMemberEventCategory {

  override fun match(e: Event): Boolean {
    // Forwards to the EntityMemberEventCategory implementation and adds no condition of its own.
    return super<EntityMemberEventCategory>.match(e)
  }

  override fun getEntityType(): String {
    return XdIssueComment.entityType
  }

  override val acceptedMemberName: String
    get() = "attachments"

  override fun wrapTarget(target: Entity): IssueComment {
    return XodusDatabase.wrap(IssueComment::class.java, target);
  }

  override fun createActivity(e: Event): CommentAttachmentsActivityItem {
    return CommentAttachmentsActivityItem(e)
  }

  override fun createProxyEvent(e: Event): CommentAttachmentsProxyEvent {
    return CommentAttachmentsProxyEvent(e, this);
  }

  /**
   * The linked entity is the attachment added to or removed from the comment, wrapped with the
   * same call used for attachment targets.
   */
  override fun wrapLink(linkedEntity: Entity): IssueAttachment {
    return XodusDatabase.wrap(IssueAttachment::class.java, linkedEntity)
  }
}
