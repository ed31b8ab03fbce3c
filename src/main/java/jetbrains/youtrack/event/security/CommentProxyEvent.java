/*
 * Makes an event visible only when its target comment passes the accessibility check of the
 * comment persistent class.
 */
package jetbrains.youtrack.event.security;

import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.api.events.EventCategory;

public class CommentProxyEvent extends EntityProxyEvent<Entity> {
  public CommentProxyEvent(final Event event, final EventCategory category) {
    super(event, category);
  }

  @Override
  protected boolean isVisible(final Entity comment) {
    // The persistent class instance is looked up for the entity type name "IssueComment" and cast
    // before its access check is called.
    return ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).isAccessible(comment);
  }
}
