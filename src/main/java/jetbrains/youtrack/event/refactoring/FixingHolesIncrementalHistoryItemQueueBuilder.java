/*
 * Rebuilds history for issues that have no events, incrementally. populate first gathers the
 * targets of every ADD event. It then queues an add item for each selected issue without events,
 * dated at the issue's creation and authored by its reporter, and tracks the earliest such
 * creation time in firstEventlessTime. Then it calls the inherited steps for comments,
 * attachments, work items and persistent events. getPersistentEvents collects every event stamped
 * past that earliest time and keeps the first one's id in deleteFrom, which in turn decides
 * whether getDeleteTill reports a range.
 */
package jetbrains.youtrack.event.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyRange;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.EventTypeImpl;
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl;
import jetbrains.youtrack.event.rollback.DebugInfoMethods;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.Nullable;
import org.joda.time.format.DateTimeFormat;

public class FixingHolesIncrementalHistoryItemQueueBuilder extends FixingHolesHistoryItemQueueBuilder {
  protected static Log log = LogFactory.getLog(FixingHolesIncrementalHistoryItemQueueBuilder.class);
  /**
   * Starts at Long.MAX_VALUE so the first queued creation time replaces it through Math.min, and
   * it keeps that value when no issue with a creation time is queued; issues created at 1000 and
   * 500 leave it at 500.
   */
  private Long firstEventlessTime = Long.MAX_VALUE;
  /**
   * Holds the id of the first collected old event, not a timestamp; it stays null until
   * getPersistentEvents sees an event.
   */
  private Long deleteFrom = null;
  /**
   * Lower creation-time bound for the issue pass; null selects every issue through getIssues
   * instead.
   */
  private Long fixIssueCreatedFromTimestamp;

  public FixingHolesIncrementalHistoryItemQueueBuilder(String actionName, @Nullable final Long fixIssueCreatedFromTimestamp) {
    super(actionName);
    this.fixIssueCreatedFromTimestamp = fixIssueCreatedFromTimestamp;
  }

  public Long getDeleteFrom() {
    return deleteFrom;
  }

  @Override
  public Long getDeleteTill() {
    // With deleteFrom null no old event was re-queued, so none is deleted.
    return deleteFrom == null ? null : super.getDeleteTill();
  }

  public void populate() {

    // remember targets of all existing ADD events
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        for (final Entity e : Sequence.fromIterable(QueryOperations.query(null, "PersistentEvent", new LinkEqual("type", EventTypeImpl.ADD.get())))) {
          // Stores the id of the event's target entity, not of the event itself, in the inherited
          // set.
          bigSetOfEventedEntityIds.add(((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(e, "AbstractPersistentEvent")).getTarget(e).getId());
        }
      }
    });


    // This sets firstEventlessTime, which getPersistentEvents uses as the lower bound of its event
    // query, so it has to run before that query.
    findBeginAndPopulateWithIssues();

    // The flag is set by findBeginAndPopulateWithIssues only when it found issues, so an empty
    // pass logs nothing here.
    if (hasNewEntitiesWithoutEvents) {
      // Renders firstEventlessTime in the current user's general-profile time zone with Joda's
      // full date-time style, for the log line only.
      String minTimeStr = DateTimeOperations.print(DateTimeOperations.convert(firstEventlessTime, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).getGeneralProfile().getTimeZone()), DateTimeFormat.fullDateTime(), null);
      if (log.isInfoEnabled()) {
        log.info(actionName + ": First eventless issue created at " + firstEventlessTime + " (" + minTimeStr + ")");
      }
    }

    populateWithComments();
    populateWithAttachments();
    populateWithWorkItems();
    populateWithPersistentEvents();
  }

  protected List<Entity> getPersistentEvents() {
    // Initial capacity only; the list grows past it when needed.
    final ArrayList<Entity> events = new ArrayList<Entity>(100000);
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The range starts past firstEventlessTime and has no upper limit, so it takes every event
        // newer than the earliest eventless issue.
        for (Entity e : Sequence.fromIterable(QueryOperations.query(null, "PersistentEvent", new PropertyRange("timestamp", PrimitiveAssociationSemantics.<Long>nextGreater(firstEventlessTime, Long.class), PrimitiveAssociationSemantics.<Long>positiveInfinity(Long.class))))) {
          // Only the first event the query yields sets deleteFrom; every later one is just
          // collected.
          if (deleteFrom == null) {
            deleteFrom = ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(e, "AbstractPersistentEvent")).getId(e);
            if (log.isInfoEnabled()) {
              log.info(actionName + ": Found first old event for delete interval " + DebugInfoMethods.toDebugString(e));
            }
          }

          events.add(e);
        }
      }
    });
    return events;
  }

  private void findBeginAndPopulateWithIssues() {
    String what = fixIssueCreatedFromTimestamp == null?
        "all issues":
        "issues starting from " + fixIssueCreatedFromTimestamp;
    if (log.isInfoEnabled()) {
      log.info(actionName + ": Started to add " + what + " without events to the history item queue");
    }
    // A null timestamp takes all issues from getIssues, otherwise getIssuesFrom filters them by
    // creation time.
    List<Entity> issues = fixIssueCreatedFromTimestamp == null ? getIssues() : getIssuesFrom(fixIssueCreatedFromTimestamp);

    // An empty selection leaves hasNewEntitiesWithoutEvents and firstEventlessTime unchanged.
    if (issues.isEmpty()) {
      if (log.isInfoEnabled()) {
        log.info(actionName + ": No non-draft issues without events detected");
      }
    } else {
      hasNewEntitiesWithoutEvents = true;

      String msg = "Processed %d issues. Speed %1.1f element/sec. Estimated finish at %s.";
      populate(msg, actionName, issues, new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(Entity issue) {
          Long issueCreatedTime = (Long) PrimitiveAssociationSemantics.get(issue, "created", null);
          // An issue without a created value is logged as an error and skipped, so it adds no item
          // and does not move firstEventlessTime.
          if (issueCreatedTime == null) {
            if (log.isErrorEnabled()) {
              log.error("Issue " + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + " has undefined issue.created");
            }
          } else {
            firstEventlessTime = Math.min(firstEventlessTime, issueCreatedTime);
            // A null old value with the issue as new value makes HistoryItem.createEvent emit an
            // ADD event for the issue, authored by its reporter at its creation time.
            queue.add(new HistoryItem(issueCreatedTime, null, issue, AssociationSemantics.getToOne(issue, "reporter")));
          }
        }
      });
    }
  }

  private List<Entity> getIssuesFrom(final Long from) {
    final ArrayList<Entity> issues = new ArrayList<Entity>();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Non-draft means the draftOwner link is empty; created must lie from the given value
        // onward with no upper limit, and the inherited withoutEvents check decides which issues
        // are kept.
        for (Entity nonDraftIssue : Sequence.fromIterable(QueryOperations.query(null, "Issue", new And(new LinkEqual("draftOwner", null), new PropertyRange("created", from, PrimitiveAssociationSemantics.<Long>positiveInfinity(Long.class)))))) {
          if (withoutEvents(nonDraftIssue)) {
            issues.add(nonDraftIssue);
          }

        }
      }
    });
    return issues;
  }
}
