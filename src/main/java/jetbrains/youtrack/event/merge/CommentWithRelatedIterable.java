/*
 * Presents a sequence of event merges as a lazy stream of comments, each paired with the visible
 * changes made around it. The iterator pulls merges one at a time and turns each into a list of
 * CommentWithEvent through transform. It drains that list before moving on, and merges that yield
 * no comments are passed over. The merge at the end of the sequence can be handled in a reduced
 * mode, controlled by skipFirst, where only comments are collected and no related changes are
 * attached.
 */
package jetbrains.youtrack.event.merge;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import jetbrains.charisma.smartui.comments.CommentWithEvent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.api.events.EventCategory;
import jetbrains.youtrack.api.events.EventMerge;
import jetbrains.youtrack.api.events.EventTypeImpl;

import org.jetbrains.annotations.Nullable;

public class CommentWithRelatedIterable implements Iterable<CommentWithEvent> {

  private Iterable<EventMerge> merges;
  /**
   * When true, the last merge from the sequence is transformed with first set, which keeps its
   * comments but drops related changes.
   */
  private boolean skipFirst;

  public CommentWithRelatedIterable(Iterable<EventMerge> merges, boolean skipFirst) {
    this.merges = merges;
    this.skipFirst = skipFirst;
  }

  public Iterator<CommentWithEvent> iterator() {
    return new Iterator<CommentWithEvent>() {
      private Iterator<EventMerge> mergeIt = Sequence.<EventMerge>fromIterable(CommentWithRelatedIterable.this.merges).iterator();
      // Null means no merge has been transformed yet or the previous search ran out of merges.
      private Iterator<CommentWithEvent> commentIt = null;

      public boolean hasNext() {
        // Safe to call repeatedly: it only advances to another merge once the current comment
        // iterator is exhausted.
        findNextMergeWithComments();
        return commentIt != null && commentIt.hasNext();
      }

      public CommentWithEvent next() {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        return commentIt.next();
      }

      public void remove() {
        throw new UnsupportedOperationException("Cannot remove comment with related changes");
      }

      public void findNextMergeWithComments() {
        if (commentIt == null || !commentIt.hasNext()) {
          commentIt = null;
          // Loops because transform returns null for a merge without comments, so such merges are
          // skipped until one yields comments or the merges run out.
          while (commentIt == null && mergeIt.hasNext()) {
            EventMerge merge = mergeIt.next();
            // True only when the merge just read is the last one the iterator will yield.
            boolean firstMerge = !mergeIt.hasNext();
            commentIt = transform(merge, CommentWithRelatedIterable.this.skipFirst && firstMerge);
          }
        }
      }

      @Nullable
      private Iterator<CommentWithEvent> transform(EventMerge merge, boolean first) {
        List<CommentWithEvent> populatedComments = ListSequence.fromList(new LinkedList());
        EventCategory cc = (EventCategory) ServiceLocator.getBean("commentsCategory");
        // Held in a wrapper because the visitor below reads it, and a captured local must be
        // effectively final.
        final Wrappers._T<Iterable<Entity>> attachments = new Wrappers._T<Iterable<Entity>>(null);
        long undefinedTimestamp = -1L;
        Entity lastComment = null;
        // In first mode no related-change list exists, so comments are recorded with a null list.
        List<Event> lastRelatedChanges = (first ? null : ListSequence.<Event>fromList(new ArrayList<Event>()));
        long lastCommentTimestamp = undefinedTimestamp;
        for (Event event : ListSequence.fromList(merge.getProxyEvents())) {
          EventCategory cat = event.getCategory();
          // Only visible ADD events in the comments category start a new comment. A pending
          // comment is first flushed with the changes gathered for it.
          if (cat == cc && EntityOperations.equals(event.getType(), EventTypeImpl.ADD.get()) && event.isVisible()) {
            if (!EntityOperations.equals(lastComment, null)) {
              ListSequence.fromList(populatedComments).addElement(new CommentWithEvent(lastComment, lastRelatedChanges));
              lastRelatedChanges = (first ? null : ListSequence.<Event>fromList(new ArrayList<Event>()));
            }
            lastComment = DnqUtils.cast(event.getTarget(), "IssueComment");
            lastCommentTimestamp = event.getTimestamp();
            // Collects the attachments of every comment in this merge so that their own ADD events
            // can be stripped from related changes below.
            attachments.value = QueryOperations.union(AssociationSemantics.getToMany(lastComment, "attachments"), attachments.value);
          } else if (!first && cat.getRenderer(event) != null && event.isVisible()) {
            // A change later than the pending comment closes that comment, and the change starts a
            // fresh list that the next comment inherits. E.g. comment C1 at 10, change X at 10,
            // change Y at 20, comment C2 at 30 and change Z at 30 give C1 with [X] and C2 with [Y,
            // Z].
            if (lastCommentTimestamp != undefinedTimestamp && event.getTimestamp() > lastCommentTimestamp) {
              ListSequence.fromList(populatedComments).addElement(new CommentWithEvent(lastComment, lastRelatedChanges));
              lastComment = null;
              lastCommentTimestamp = undefinedTimestamp;
              lastRelatedChanges = ListSequence.<Event>fromList(new ArrayList<Event>());
            }
            ListSequence.fromList(lastRelatedChanges).addElement(event);
          }
        }

        // Flushes the pending comment. If none is pending, trailing changes go to the most
        // recently recorded comment, and with no comments at all they are dropped.
        if (!EntityOperations.equals(lastComment, null)) {
          ListSequence.fromList(populatedComments).addElement(new CommentWithEvent(lastComment, lastRelatedChanges));
        } else if (ListSequence.fromList(lastRelatedChanges).isNotEmpty() && ListSequence.fromList(populatedComments).isNotEmpty()) {
          ListSequence.fromList(ListSequence.fromList(populatedComments).last().relatedEvents()).addSequence(ListSequence.fromList(lastRelatedChanges));
        }

        // Removes ADD events whose target is an attachment of one of this merge's comments, so an
        // attachment added with a comment is not listed again as a separate change.
        if (attachments.value != null) {
          ListSequence.fromList(populatedComments).visitAll(new IVisitor<CommentWithEvent>() {
            public void visit(CommentWithEvent it) {
              Iterable<Event> toRemove = ListSequence.fromList(it.relatedEvents()).where(new IWhereFilter<Event>() {
                public boolean accept(Event it) {
                  return EntityOperations.equals(it.getType(), EventTypeImpl.ADD.get()) && QueryOperations.contains(attachments.value, it.getTarget());
                }
              });
              ListSequence.fromList(it.relatedEvents()).removeSequence(Sequence.fromIterable(toRemove).toListSequence());
            }
          });
        }

        // The list is built in event order and returned reversed, so the latest comment comes out
        // first. An empty result yields null, which makes the caller try the next merge.
        return (ListSequence.fromList(populatedComments).isEmpty() ? null : ListSequence.fromList(populatedComments).reversedList().iterator());
      }
    };
  }
}
