/*
 * Implements EventProvider by passing each request on to the event merge and persistence helpers,
 * wrapping raw entities where the interface expects Event objects. The class has no fields, so its
 * methods share no state. Each call reads fresh data through static helpers or the service
 * locator.
 */
package jetbrains.youtrack.event.plugin;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.charisma.event.EventProvider;
import jetbrains.charisma.smartui.comments.CommentWithEvent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.api.events.EventCategory;
import jetbrains.youtrack.api.events.EventMerge;
import jetbrains.youtrack.event.merge.EventMergeImpl;
import jetbrains.youtrack.event.merge.MergeMethods;
import jetbrains.youtrack.event.persistent.EventMethods;
import jetbrains.youtrack.event.rollback.SingleEvent;

public class EventProviderImpl implements EventProvider {
  public Event getLastEvent() {
    // Takes the last entity of the query over all PersistentEvent entities; when none comes back,
    // null is returned rather than a SingleEvent wrapped around nothing.
    Entity lastEvent = QueryOperations.getLast(QueryOperations.queryGetAll("PersistentEvent"));
    return EntityOperations.equals(lastEvent, null) ? null : new SingleEvent(lastEvent);
  }

  public long getMergeIdleTime() {
    return EventMergeImpl.getTimeToWaitBeforeMerge();
  }

  @Override
  public Iterable<EventMerge> getVisibleRenderableEventMerges(Entity issue) {
    return MergeMethods.getVisibleRenderableMergedEvents(issue);
  }

  public Iterable<CommentWithEvent> getReverseCommentsWithEvents(Entity issue) {
    return jetbrains.youtrack.event.merge.MergeMethods.getReverseCommentsWithEvents(issue);
  }

  public Iterable<Event> getEventsDirect(Entity target) {
    return jetbrains.youtrack.event.persistent.EventMethods.getEventsDirect(target);
  }

  public List<Entity> relatedAttachments(Entity comment) {
    // Keeps only the comment's related events whose category is the very same object as the
    // attachmentsCategory bean (reference comparison, looked up per event), then casts each
    // event's target to IssueAttachment; no match gives an empty list.
    return ListSequence.fromList(MergeMethods.findRelatedEvents(comment).relatedEvents()).where(new IWhereFilter<Event>() {
      public boolean accept(Event it) {
        return it.getCategory() == (EventCategory) ServiceLocator.getBean("attachmentsCategory");
      }
    }).select(new ISelector<Event, Entity>() {
      public Entity select(Event it) {
        return DnqUtils.cast(it.getTarget(), "IssueAttachment");
      }
    }).toListSequence();
  }
}
