/*
 * Rebuilds missing "comment added" events. apply runs four steps. Step one pages through the ADD
 * events that target a comment, copies each event's timestamp into the comment's created value,
 * and collects the comments that aren't deleted. Step two takes the non-deleted comments on
 * non-draft issues that are missing from that list, sorted by created ascending, and has
 * LostEventRestorer.locate give each one a free event id in a gap of the id sequence. Step three
 * makes restore create events with those ids, and step four records the refactoring as applied.
 * locate must fill the shared lostComments list before restore reads it.
 */
package jetbrains.youtrack.event.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.charisma.refactoring.RefactoringUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntity;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.LinkNotNull;
import jetbrains.exodus.query.NodeBase;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.EventTypeImpl;
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings(value = {"CanBeFinal unchecked"})
public class RefactoringRestoreMergedUserCommentEvents_JT_23991 extends Refactoring {
  // The value is in milliseconds, since it is compared with timestamp differences. A comment is
  // given up only when the first event at or after its creation time has no free id before it and
  // lies at least 10000 ms later.
  private static final long CONFIDENCE_INTERVAL = 10000;
  private static final String REFACTORING_TITLE = "RestoreMergedUserCommentEvents";
  private static final String REFACTORING_KEY = "jetbrains.charisma.event.RefactoringRestoreMergedUserCommentEvents_JT_23991";

  private class LostEventRestorer {
    /**
     * Each triple holds a comment, the event id chosen for it and the timestamp for the new event.
     * save appends in locate order and restore reads the list in that same order.
     */
    private List<Tuples._3<Entity, Long, Long>> lostComments = ListSequence.fromList(new ArrayList<Tuples._3<Entity, Long, Long>>());

    private LostEventRestorer() {
    }

    /**
     * Merges comments, which must be sorted by created ascending, with events in queryGetAll
     * order. The current event is kept across comments, so a comment that breaks out on an event
     * leaves that event to be checked again for the next comment.
     */
    private void locate(Iterable<Entity> lost) {
      long prevEventTime = -1;
      long prevEventId = -1;
      long lastUsedVacancyId = -1;
      Iterator<Entity> eventIt = Sequence.fromIterable(((Iterable<Entity>) QueryOperations.queryGetAll("PersistentEvent"))).iterator();
      Entity event = null;
      for (Entity comment : Sequence.fromIterable(lost)) {
        long commentTime = (Long) PrimitiveAssociationSemantics.get(comment, "created", null);
        // The update step clears event only when the body finishes without a break, which moves on
        // to the next event. After a break the same event stays, so several comments can fill
        // successive ids in one gap. When the events run out, the remaining comments are neither
        // saved nor missed.
        for (; !(EntityOperations.equals(event, null)) || eventIt.hasNext(); event = null) {
          if (EntityOperations.equals(event, null)) {
            event = eventIt.next();
          }
          long eventTime = (Long) PrimitiveAssociationSemantics.get(event, "timestamp", null);
          long eventId = ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(event, "AbstractPersistentEvent")).getId(event);
          if (eventTime >= commentTime) {
            // found event fitting to comment creation time 
            long vacancyId = (eventId - prevEventId > 1) ? Math.max(prevEventId + 1, lastUsedVacancyId + 1) : -1;
            if (vacancyId >= eventId) {
              vacancyId = -1;
            }
            // it is comment or last event processed in previous unit
            if (vacancyId != -1) {
              // there is vacancy before event, place comment to vacancy 
              long vacancyTime = (commentTime > prevEventTime ? commentTime : prevEventTime);
              save(comment, vacancyId, vacancyTime);
              lastUsedVacancyId = vacancyId;
              break;
            } else if (eventTime - commentTime >= CONFIDENCE_INTERVAL) {
              // event directly affected, there are no vacancies 
              miss(comment);
              break;
            }
          }
          // This is reached when the event is older than the comment, or when it has no vacancy
          // and lies within the confidence interval. The event then becomes the previous one, and
          // the next event is tried for the same comment.
          prevEventTime = eventTime;
          prevEventId = eventId;
        }
      }
    }

    /**
     * Runs the same matching as locate, but in transactional units. The cursor state (previous
     * event, last vacancy, event offset and comment index) lives in wrappers so it survives from
     * one unit to the next. Each unit returns the number of events it read, or 0 once every
     * comment is handled.
     */
    private void locateByUnits(final List<Entity> lost) {
      // process comments from old to young, order is important 
      final Wrappers._long prevEventId = new Wrappers._long(-1);
      final Wrappers._long prevEventTime = new Wrappers._long(-1);
      final Wrappers._long lastUsedVacancyId = new Wrappers._long(-1);
      final Wrappers._int processedEvent = new Wrappers._int(0);
      final Wrappers._int commentIndex = new Wrappers._int(0);
      final int commentSize = QueryOperations.getSize(lost);
      RefactoringUtil.doUnitTransactionalNew("process %d events. Speed %1.1f events/sec.", -1, new _FunctionTypes._return_P1_E0<Integer, Integer>() {
        public Integer invoke(Integer unitSize) {
          if (commentIndex.value >= commentSize) {
            return 0;
          }
          int processedEventInUnit = 0;
          // TODO it is better to use cursor
          for (Entity event : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(((Iterable<Entity>) QueryOperations.queryGetAll("PersistentEvent")), processedEvent.value), unitSize))) {
            long eventId = ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(event, "AbstractPersistentEvent")).getId(event);
            long eventTime = (Long) PrimitiveAssociationSemantics.get(event, "timestamp", null);
            while (commentIndex.value < commentSize) {
              Entity comment = lost.get(commentIndex.value);
              long commentTime = (Long) PrimitiveAssociationSemantics.get(comment, "created", null);
              if (eventTime < commentTime) {
                break;
              } else {
                // found event fitting to comment creation time 
                long vacancyId = (eventId - prevEventId.value > 1) ? Math.max(prevEventId.value + 1, lastUsedVacancyId.value + 1) : -1;
                // Combines locate's two checks: the vacancy must exist and must be below the
                // current event's id.
                if (vacancyId < eventId && vacancyId != -1) {
                  // there is vacancy before event, place comment to vacancy 
                  long vacancyTime = (commentTime > prevEventTime.value ? commentTime : prevEventTime.value);
                  save(comment, vacancyId, vacancyTime);
                  lastUsedVacancyId.value = vacancyId;
                  commentIndex.value++;
                } else {
                  // it is comment or last event processed in previous unit 
                  // event directly affected, there are no vacancies 
                  if (eventTime - commentTime >= CONFIDENCE_INTERVAL) {
                    miss(comment);
                    commentIndex.value++;
                  } else {
                    // event can not be placed to vacancy, can not miss, go next event
                    break;
                  }
                }
              }
            }
            // The event becomes the previous one only after every comment it can settle has been
            // handled, so vacancies for the current event are still measured from the event before
            // it.
            prevEventId.value = eventId;
            prevEventTime.value = eventTime;
            processedEventInUnit++;
          }
          // This offset drives the skip of the next unit.
          processedEvent.value += processedEventInUnit;
          return processedEventInUnit;
        }
      }, REFACTORING_TITLE, 100000);
    }

    /**
     * Logs, at error level, a comment that gets no event. It uses the author login or "null user"
     * (or the "<no user>" default) and the issue id or "null issue".
     */
    private void miss(Entity comment) {
      String author = ((EntityOperations.equals(AssociationSemantics.<Entity>getToOne(comment, "author"), null) ? "null user" : (String) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(comment, "author"), "login", String.class, "<no user>")));
      String issue = (EntityOperations.equals(AssociationSemantics.<Entity>getToOne(comment, "issue"), null) ? "null issue" : ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(comment, "issue"), "Issue")).getId(AssociationSemantics.<Entity>getToOne(comment, "issue")));
      if (log.isErrorEnabled()) {
        log.error("comment " + comment.toIdString() + " missed (" + author + "," + issue + ")");
      }
    }

    /**
     * The logged delta is the event time minus the comment's created value, and it is never
     * negative because the vacancy time is at least the comment time.
     */
    private void save(Entity lostComment, long eventId, long eventTime) {
      if (log.isInfoEnabled()) {
        log.info("comment " + lostComment.toIdString() + " located to event " + eventId + " (d = " + (eventTime - (Long) PrimitiveAssociationSemantics.get(lostComment, "created", null)) + " ms)");
      }
      ListSequence.fromList(lostComments).addElement(MultiTuple.<Entity,Long,Long>from(lostComment, eventId, eventTime));
    }

    /**
     * For each located triple, builds a PersistentEntity with the chosen id under the
     * PersistentEvent type and saves it in the current persistent transaction. It then wraps the
     * entity in the transient session and sets the comment as target, the comment's issue and
     * author, the chosen timestamp, the ADD type and a null memberName. That matches the
     * ADD-plus-comment-target query of step one. Work runs in units of 100, and processed is the
     * offset into lostComments.
     */
    private void restore() {
      PersistentEntityStoreImpl pStore = ((PersistentEntityStoreImpl) ServiceLocator.getBean("persistentEntityStore"));
      final int entityTypeId = pStore.getEntityTypeId("PersistentEvent", false);
      final Wrappers._int processed = new Wrappers._int(0);
      RefactoringUtil.doUnitTransactionalNew("restored %d comment events. Speed %1.1f event/sec.", ListSequence.fromList(lostComments).count(), new _FunctionTypes._return_P1_E0<Integer, Integer>() {
        public Integer invoke(Integer unitSize) {
          int unitProcessed = 0;
          for (Tuples._3<Entity, Long, Long> lost : ListSequence.fromList(lostComments).skip(processed.value).take(unitSize)) {
            Entity comment = lost._0();
            PersistentEntityId persistentId = new PersistentEntityId(entityTypeId, lost._1());
            PersistentEntity pEntity = new PersistentEntity(pStore, persistentId);
            ((PersistentStoreTransaction) DnqUtils.getCurrentPersistentSession()).saveEntity(pEntity);
            Entity event = DnqUtils.cast(DnqUtils.getCurrentTransientSession().newEntity(pEntity), "PersistentEvent");
            ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(event, "AbstractPersistentEvent")).setTarget(comment, event);
            ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(event, "AbstractPersistentEvent")).setIssue(AssociationSemantics.<Entity>getToOne(comment, "issue"), event);
            DirectedAssociationSemantics.setToOne(event, "author", AssociationSemantics.<Entity>getToOne(comment, "author"));
            PrimitiveAssociationSemantics.set(event, "timestamp", lost._2());
            DirectedAssociationSemantics.setToOne(event, "type", EventTypeImpl.ADD.get());
            PrimitiveAssociationSemantics.set(event, "memberName", null, String.class);
            unitProcessed++;
          }
          processed.value += unitProcessed;
          return unitProcessed;
        }
      }, REFACTORING_TITLE, 100);
    }

    /**
     * Counts the comments that received an event id; it is used both for logging and to decide
     * whether step three runs.
     */
    private int located() {
      return ListSequence.fromList(lostComments).count();
    }
  }

  protected static Log log = LogFactory.getLog(RefactoringRestoreMergedUserCommentEvents_JT_23991.class);

  public RefactoringRestoreMergedUserCommentEvents_JT_23991() {
  }

  public void apply(final Entity metaData) {
    if (log.isInfoEnabled()) {
      log.info("RestoreMergedUserCommentEvents: started");
    }
    final LostEventRestorer restorer = new LostEventRestorer();
    final List<Entity> aliveComments = ListSequence.fromList(new ArrayList<Entity>());
    // step 1: find all alive comments and set their created time to the creation event time  
    final Wrappers._int corrected = new Wrappers._int(0);
    // corrected counts the events handled so far and acts as the skip offset for the next unit.
    // Because created is overwritten with the event timestamp, the created order used in step two
    // reflects event times for comments that have events.
    RefactoringUtil.doUnitTransactionalNew("found %d comment creation events. Speed %1.1f events/sec.", -1, new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer unitSize) {
        int correctedInUnit = 0;
        String toTargetCommentLink = AbstractPersistentEventImpl.getTargetAssociationName("IssueComment");
        NodeBase node = new And(new LinkEqual("type", EventTypeImpl.ADD.get()), new LinkNotNull(toTargetCommentLink));
        Iterable<Entity> commentEvents = QueryOperations.query(QueryOperations.queryGetAll("PersistentEvent"), "PersistentEvent", node);
        for (Entity event : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(commentEvents, corrected.value), unitSize))) {
          Entity comment = DnqUtils.cast(((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(event, "AbstractPersistentEvent")).getTarget(event), "IssueComment");
          PrimitiveAssociationSemantics.set(comment, "created", (Long) PrimitiveAssociationSemantics.get(event, "timestamp", null));
          if (!((Boolean) PrimitiveAssociationSemantics.get(comment, "deleted", Boolean.class, false))) {
            ListSequence.fromList(aliveComments).addElement(comment);
          }
          correctedInUnit++;
        }
        corrected.value = corrected.value + correctedInUnit;
        return correctedInUnit;
      }
    }, REFACTORING_TITLE, 100000);

    // step 2: locate non-draft comments without creation events 
    _Txn.<Void>run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Selects comments that aren't deleted and have an issue, removes those found in step one,
        // and sorts by created ascending. locate needs that order to merge forward with the
        // events.
        Iterable<Entity> undefined = QueryOperations.query(QueryOperations.exclude(((Iterable<Entity>) QueryOperations.query(null, "IssueComment", new And(new UnaryNot(new PropertyEqual("deleted", Boolean.TRUE)), new UnaryNot(new LinkEqual("issue", null))))), aliveComments), "IssueComment", new SortByProperty(null, "created", true));
        Iterable<Entity> lost = Sequence.fromIterable(undefined).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            // Comments on draft issues get no restored events.
            return !(((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "issue"), "Issue")).isDraft(AssociationSemantics.getToOne(it, "issue")));
          }
        });
        restorer.locate(lost);
        if (log.isInfoEnabled()) {
          log.info("RestoreMergedUserCommentEvents: located " + restorer.located() + " lost comments");
        }
      }
    });

    // step 3: restore all lost comment events 
    if (restorer.located() > 0) {
      // Restoring runs in its own transaction, and only when at least one comment was located.
      _Txn.<Void>run(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          restorer.restore();
        }
      });
    }
    if (log.isInfoEnabled()) {
      log.info("RestoreMergedUserCommentEvents: finished");
    }
    // step 4: mark app meta-data as refactoring was applied 
    _Txn.<Void>run(new _FunctionTypes._void_P0_E0() {
      // The refactoring is recorded under getName as applied, however many comments were restored
      // or missed.
      public void invoke() {
        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaData, "ApplicationMetaData")).saveAsAppliedRefactoring(RefactoringRestoreMergedUserCommentEvents_JT_23991.this.getName(), metaData);
      }
    });
  }

  public String getName() {
    return REFACTORING_KEY;
  }

  // apply opens its own transactions through _Txn.run and the unit helpers, so no surrounding
  // transaction is requested.
  protected boolean requireTnx() {
    return false;
  }
}
