/*
 * Builds merge iterators and iterables for an issue's events and answers queries on them. Events
 * come from the eventRollbackService bean as a newest-first sequence: reverse merges consume it as
 * is, and direct merges reverse it first. Each returned iterable reconstructs the events on every
 * iterator() call, so iterating twice loads them twice. The comment helpers pair merges with
 * comments through CommentWithRelatedIterable.
 */
package jetbrains.youtrack.event.merge;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.List;

import jetbrains.charisma.smartui.comments.CommentWithEvent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.api.events.EventCategory;
import jetbrains.youtrack.api.events.EventMerge;
import jetbrains.youtrack.event.rollback.IEventRollbackService;

import org.jetbrains.annotations.NotNull;

public class MergeMethods {

  /**
   * Reverse merges use direct=false, so each merge's first event is the newest it was given.
   */
  public static Iterator<EventMerge> createReverseEventMergeIterator(Iterable<Event> events) {
    return new MergeReverseIterator(Sequence.fromIterable(events).iterator()) {
      public EventMergeImpl createMerge(@NotNull Entity author, Entity issue) {
        return new EventMergeImpl(author, issue, false);
      }
    };
  }

  public static Iterator<EventMerge> createDirectEventMergeIterator(Iterable<Event> events) {
    return new MergeDirectIterator(Sequence.fromIterable(events).iterator()) {
      public EventMergeImpl createMerge(@NotNull Entity author, Entity issue) {
        return new EventMergeImpl(author, issue, true);
      }
    };
  }

  /**
   * Like the direct iterator, but RealEventMerge also tracks the persistent event entities by id.
   */
  public static Iterator<EventMerge> createDirectRealEventMergeIterator(Iterable<Event> events) {
    return new MergeDirectIterator(Sequence.fromIterable(events).iterator()) {
      public EventMergeImpl createMerge(@NotNull Entity author, Entity issue) {
        return new RealEventMerge(author, issue, true);
      }
    };
  }

  @NotNull
  public static Iterable<EventMerge> getReverseEventMerges(final Entity issueEntity) {
    return new Iterable<EventMerge>() {
      @Override
      public Iterator<EventMerge> iterator() {
        Iterable<Event> reverseEvents = ((IEventRollbackService) ServiceLocator.getBean("eventRollbackService")).reconstructInMemoryReversedEvents(issueEntity);
        return createReverseEventMergeIterator(reverseEvents);
      }
    };
  }

  @NotNull
  public static Iterable<EventMerge> getDirectEventMerges(final Entity issueEntity) {
    return new Iterable<EventMerge>() {
      @Override
      public Iterator<EventMerge> iterator() {
        Iterable<Event> directEvents = ListSequence.fromIterable(((IEventRollbackService) ServiceLocator.getBean("eventRollbackService")).reconstructInMemoryReversedEvents(issueEntity)).reversedList();
        return createDirectEventMergeIterator(directEvents);
      }
    };
  }

  /**
   * Takes real events newest first, reverses them once to oldest first, and appends every direct
   * real merge to target in order.
   */
  public static void append(List<EventMerge> target, final List<Event> reverseIssueRealEvents) {
    final Iterable<Event> directIssueRealEvents = ListSequence.fromList(reverseIssueRealEvents).reversedList();
    Iterable<EventMerge> merges = new Iterable<EventMerge>() {
      @Override
      public Iterator<EventMerge> iterator() {
        return createDirectRealEventMergeIterator(directIssueRealEvents);
      }
    };
    for (EventMerge merge : Sequence.fromIterable(merges)) {
      ListSequence.fromList(target).addElement(merge);
    }
  }

  public static Iterable<EventMerge> getVisibleRenderableMergedEvents(Entity issueEntity) {
    // skip(1) drops the oldest merge; a remaining merge is kept when at least one of its visible
    // events has a renderer.
    return Sequence.fromIterable(getDirectEventMerges(issueEntity)).skip(1).where(new IWhereFilter<EventMerge>() {
      public boolean accept(EventMerge me) {
        return me.isVisible(new _FunctionTypes._return_P1_E0<Boolean, Event>() {
          @Override
          public Boolean invoke(Event e) {
            return e.getCategory().getRenderer(e) != null;
          }
        });
      }
    });
  }

  @NotNull
  public static Iterable<CommentWithEvent> getReverseCommentsWithEvents(Entity issueEntity) {
    Iterable<EventMerge> merges = getReverseEventMerges(issueEntity);
    return new CommentWithRelatedIterable(merges, true);
  }

  /**
   * Resolves the issue through the comment's "issue" link, scans the reverse merges with the flag
   * set to false, and returns the first pair whose comment equals the given one, or null when none
   * matches.
   */
  public static CommentWithEvent findRelatedEvents(final Entity comment) {
    Iterable<EventMerge> merges = getReverseEventMerges(AssociationSemantics.getToOne(comment, "issue"));
    Iterable<CommentWithEvent> comments = new CommentWithRelatedIterable(merges, false);
    return Sequence.fromIterable(comments).findFirst(new IWhereFilter<CommentWithEvent>() {
      public boolean accept(CommentWithEvent it) {
        return EntityOperations.equals(it.comment(), comment);
      }
    });
  }

  public static Iterable<Event> getRelatedCommentsEvents(EventMerge merge) {
    final EventCategory commentTextCategory = (EventCategory) ServiceLocator.getBean("commentTextCategory");
    return merge.getVisibleEvents(new _FunctionTypes._return_P1_E0<Boolean, Event>() {
      @Override
      public Boolean invoke(Event e) {
        // The category is compared by identity with the bean; only comment-text events with no old
        // property value pass.
        return e.getCategory() == commentTextCategory && e.getOldPropertyValue() == null;
      }
    });
  }

}
