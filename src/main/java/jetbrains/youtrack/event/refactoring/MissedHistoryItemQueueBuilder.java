/*
 * Finds issues, comments, attachments and work items that have no ADD event and queues one history
 * item for each of them, timed at its creation. getPersistentEvents records the targets of ADD
 * events in bigSetOfEventedEntityIds, and withoutEvents only consults that set, so with an empty
 * set every entity counts as without events. Each populateWith method logs, collects candidates
 * inside a transaction, raises hasNewEntitiesWithoutEvents when it finds any, and passes them to
 * the inherited populate. Subclasses supply the concrete item through createItem, and
 * notNeccecaryToRecreate reports whether nothing was found.
 */
package jetbrains.youtrack.event.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.timeTracking.TimeTrackingProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.EventTypeImpl;
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class MissedHistoryItemQueueBuilder extends HistoryItemQueueBuilderDetectingDeleteRange {

  protected static Log log = LogFactory.getLog(MissedHistoryItemQueueBuilder.class);

  /**
   * IDs of the targets of ADD events, filled by getPersistentEvents and read by withoutEvents;
   * being a set, a target hit by several ADD events is stored once.
   */
  protected Set<EntityId> bigSetOfEventedEntityIds = new HashSet<EntityId>();
  /**
   * Only ever set to true here, by any populateWith method that finds at least one candidate;
   * nothing in this class resets it.
   */
  protected boolean hasNewEntitiesWithoutEvents = false;

  public MissedHistoryItemQueueBuilder(String actionName) {
    super(actionName);
  }

  @Override
  public boolean notNeccecaryToRecreate() {
    // True only while none of the populate methods has found an entity without events.
    return !hasNewEntitiesWithoutEvents;
  }

  protected List<Entity> getPersistentEvents() {

    // A mutable wrapper lets the anonymous transaction body hand the count back out.
    final Wrappers._int total = new Wrappers._int();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        total.value = QueryOperations.getSize(QueryOperations.queryGetAll("PersistentEvent"));
      }
    });

    // The count from the first transaction only presizes the list; if events appear before the
    // second transaction the list simply grows.
    final ArrayList<Entity> events = new ArrayList<Entity>(total.value);

    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        for (Entity event : Sequence.fromIterable(((Iterable<Entity>) QueryOperations.queryGetAll("PersistentEvent")))) {
          // Only ADD events mark their target as evented, but every event, whatever its type, goes
          // into the returned list.
          if (EntityOperations.equals(AssociationSemantics.getToOne(event, "type"), EventTypeImpl.ADD.get())) {
            // The target is resolved through the AbstractPersistentEvent persistent class and only
            // its ID is kept.
            bigSetOfEventedEntityIds.add(((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(event, "AbstractPersistentEvent")).getTarget(event).getId());
          }
          events.add(event);
        }
      }
    });

    return events;
  }

  protected List<Entity> getIssues() {
    final ArrayList<Entity> issues = new ArrayList<Entity>();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Drafts never reach the filter because the source is getNonDrafts.
        for (Entity nonDraftIssue : Sequence.fromIterable(IssueImpl.getNonDrafts())) {
          if (withoutEvents(nonDraftIssue)) {
            issues.add(nonDraftIssue);
          }
        }
      }
    });
    return issues;
  }

  @Override
  protected void populateWithIssues() {
    if (log.isInfoEnabled()) {
      log.info(actionName + ": Started to add issues without events to the history item queue");
    }

    List<Entity> issues = getIssues();
    // With no candidates the method returns before the flag is touched, so an empty pass leaves
    // notNeccecaryToRecreate unchanged.
    if (issues.isEmpty()) {
      if (log.isInfoEnabled()) {
        log.info(actionName + ": No non-draft issues without events detected");
      }
      return;
    }

    hasNewEntitiesWithoutEvents = true;
    String msg = "Processed %d issues. Speed %1.1f element/sec. Estimated finish at %s.";

    populate(msg, actionName, issues, new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity issue) {
        // An issue without a creation time is logged and skipped, so it gets no item at all.
        Long issueCreatedTime = (Long) PrimitiveAssociationSemantics.get(issue, "created", null);
        if (issueCreatedTime == null) {
          if (log.isErrorEnabled()) {
            log.error("Issue " + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + " has undefined issue.created");
          }
          return;
        }
        // The issue's own item uses its creation time unchanged, with the reporter as author and
        // no source entity.
        queue.add(createItem(issueCreatedTime, null, issue, AssociationSemantics.getToOne(issue, "reporter")));
      }
    });
  }

  @Override
  protected void populateWithComments() {
    if (log.isInfoEnabled()) {
      log.info(actionName + ": Started to add comments without events to the history item queue");
    }

    HistoryItemQueuePart comments = getComments(this);
    // Same pattern as issues: an empty part returns early without setting the flag.
    if (comments.size() <= 0) {
      if (log.isInfoEnabled()) {
        log.info(actionName + ": No comments without events detected");
      }
      return;
    }

    hasNewEntitiesWithoutEvents = true;
    String msg = "Processed %d comments. Speed %1.1f element/sec. Estimated finish at %s.";
    populate(msg, actionName, comments);
  }

  @Override
  protected void populateWithAttachments() {
    if (log.isInfoEnabled()) {
      log.info(actionName + ": Started to add attachments without events to the history item queue");
    }

    String msg = "Processed %d attachments. Speed %1.1f element/sec. Estimated finish at %s.";

    // The message is built before the emptiness check here, which has no effect on the outcome.
    HistoryItemQueuePart attachments = getAttachments(this);
    if (attachments.size() <= 0) {
      if (log.isInfoEnabled()) {
        log.info(actionName + ": No attachments without events detected");
      }
      return;
    }

    hasNewEntitiesWithoutEvents = true;
    populate(msg, actionName, attachments);
  }

  @Override
  protected void populateWithWorkItems() {
    if (log.isInfoEnabled()) {
      log.info(actionName + ": Started to add work items without events to the history item queue");
    }

    String msg = "Processed %d work items. Speed %1.1f element/sec. Estimated finish at %s.";

    HistoryItemQueuePart workItems = getWorkItems(this);
    if (workItems.size() <= 0) {
      if (log.isInfoEnabled()) {
        log.info(actionName + ": No work items without events detected");
      }
      return;
    }

    hasNewEntitiesWithoutEvents = true;
    populate(msg, actionName, workItems);
  }

  public boolean withoutEvents(Entity entity) {
    // An entity counts as without events when no ADD event seen by getPersistentEvents targeted
    // its ID.
    return !bigSetOfEventedEntityIds.contains(entity.getId());
  }

  /**
   * Returns false, after an error log, when the linked issue is null or a draft; callers then
   * leave the entity out.
   */
  public boolean checkIssue(Entity issue, Entity entity) {
    boolean checked = true;
    if (EntityOperations.equals(issue, null)) {
      if (log.isErrorEnabled()) {
        log.error("Missing " + entity.getType() + " " + entity.getId() + ", because it has no link to any issue");
      }
      checked = false;
    } else if (((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isDraft(issue)) {
      if (log.isErrorEnabled()) {
        log.error("Missing " + entity.getType() + " " + entity.getId() + ", because it is linked to the draft issue");
      }
      checked = false;
    }
    return checked;
  }

  /**
   * Entities on an issue with no creation time are dropped, since no valid timestamp can be
   * derived for them.
   */
  public void tryAddCreatedEnity(Long entityCreated, Entity entity, Entity author, Entity issue) {
    Long issueCreated = (Long) PrimitiveAssociationSemantics.get(issue, "created", null);
    if (issueCreated == null) {
      if (log.isErrorEnabled()) {
        log.error("Missing " + entity.getType() + " " + entity.getId() + ", because it is linked to the issue with null creation time");
      }
      return;
    }
    // An entity must come after its issue's creation, so a missing or not later creation time becomes issueCreated + 1
    long timestamp = ((entityCreated != null && entityCreated > issueCreated) ? entityCreated : issueCreated + 1L);
    // With issueCreated 1000: entityCreated 1500 stays 1500, while 900, 1000 or null all become
    // 1001.
    queue.add(createItem(timestamp, null, entity, author));
  }

  /**
   * Every call in this class passes null as source; the concrete item type is chosen by the
   * subclass.
   */
  public abstract AbstracrtHistoryItem createItem(Long timestamp, Entity source, Entity target, Entity author);

  /**
   * Selection happens once inside a transaction; the returned part then builds items lazily, one
   * index at a time, when populateItem is called.
   */
  private static HistoryItemQueuePart getAttachments(final MissedHistoryItemQueueBuilder builder) {
    final ArrayList<Entity> attachments = new ArrayList<Entity>();

    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        for (Entity attachment : Sequence.fromIterable(((Iterable<Entity>) QueryOperations.queryGetAll("IssueAttachment")))) {
          // The && short-circuits, so checkIssue and its error logging run only for attachments
          // that have no ADD event.
          if (builder.withoutEvents(attachment) && builder.checkIssue(AssociationSemantics.getToOne(attachment, "issue"), attachment)) {
            attachments.add(attachment);
          }
        }
      }
    });

    return new HistoryItemQueuePart() {
      @Override
      public int size() {
        return attachments.size();
      }

      @Override
      public void populateItem(int i) {
        Entity attachment = attachments.get(i);
        builder.tryAddCreatedEnity(
          (Long) PrimitiveAssociationSemantics.get(attachment, "created", null),
          attachment,
          AssociationSemantics.getToOne(attachment, "author"),
          AssociationSemantics.getToOne(attachment, "issue"));
      }
    };
  }

  private static HistoryItemQueuePart getComments(final MissedHistoryItemQueueBuilder builder) {
    final ArrayList<Entity> comments = new ArrayList<Entity>();

    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        for (Entity comment : Sequence.fromIterable(((Iterable<Entity>) QueryOperations.queryGetAll("IssueComment")))) {
          // Comments flagged deleted are skipped; a missing flag reads as false, so such comments
          // are kept.
          if ((Boolean) PrimitiveAssociationSemantics.get(comment, "deleted", Boolean.class, false)) {
            continue;
          }
          if (builder.withoutEvents(comment) && builder.checkIssue(AssociationSemantics.getToOne(comment, "issue"), comment)) {
            comments.add(comment);
          }
        }
      }
    });

    return new HistoryItemQueuePart() {
      @Override
      public int size() {
        return comments.size();
      }

      @Override
      public void populateItem(int i) {
        Entity comment = comments.get(i);
        builder.tryAddCreatedEnity(
          (Long) PrimitiveAssociationSemantics.get(comment, "created", null),
          comment,
          AssociationSemantics.getToOne(comment, "author"),
          AssociationSemantics.getToOne(comment, "issue"));
      }
    };
  }

  private static HistoryItemQueuePart getWorkItems(final MissedHistoryItemQueueBuilder builder) {
    final ArrayList<Entity> workItems = new ArrayList<Entity>();

    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Work items come from the timeTrackingProvider bean, and their issue is read from the
        // converted EventDto and cast to Issue for checkIssue.
        for (Entity workItem : Sequence.fromIterable(((TimeTrackingProvider) ServiceLocator.getBean("timeTrackingProvider")).getWorkItems())) {
          TimeTrackingProvider.EventDto eventDto = ((TimeTrackingProvider) ServiceLocator.getBean("timeTrackingProvider")).convert(workItem);
          if (builder.withoutEvents(workItem) && builder.checkIssue(DnqUtils.cast(eventDto.getIssue(), "Issue"), workItem)) {
            workItems.add(workItem);
          }
        }
      }
    });

    return new HistoryItemQueuePart() {
      @Override
      public int size() {
        return workItems.size();
      }

      @Override
      public void populateItem(int i) {
        Entity workItem = workItems.get(i);
        // The DTO is converted again per item rather than kept from the selection pass; the target
        // comes from the DTO and the author is cast to User.
        TimeTrackingProvider.EventDto eventDto = ((TimeTrackingProvider) ServiceLocator.getBean("timeTrackingProvider")).convert(workItem);
        builder.tryAddCreatedEnity(
          eventDto.getCreated(),
          eventDto.getTarget(),
          DnqUtils.cast(eventDto.getAuthor(), "User"),
          DnqUtils.cast(eventDto.getIssue(), "Issue"));
      }
    };
  }

}
