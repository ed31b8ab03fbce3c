/*
 * A pair of a comment entity and the events recorded with it, held in final fields. The list is
 * stored as given, not copied, and is returned by record-style accessors.
 */
package jetbrains.charisma.smartui.comments;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.events.Event;

import java.util.List;

/** A comment with the changes made together with it. */
public class CommentWithEvent {
  private final Entity comment;
  private final List<Event> relatedEvents;

  public CommentWithEvent(Entity comment, List<Event> relatedEvents) {
    this.comment = comment;
    this.relatedEvents = relatedEvents;
  }

  public Entity comment() {
    return comment;
  }

  public List<Event> relatedEvents() {
    return relatedEvents;
  }
}
