/*
 * Shows an event only when its target attachment passes the attachment access check, so
 * attachments the check rejects stay hidden.
 */
package jetbrains.youtrack.event.security;

import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.api.events.EventCategory;

public class AttachmentProxyEvent extends EntityProxyEvent<Entity> {
  public AttachmentProxyEvent(final Event event, final EventCategory category) {
    super(event, category);
  }

  @Override
  protected boolean isVisible(final Entity target) {
    return IssueAttachmentImpl.checkAccess(target);
  }
}
