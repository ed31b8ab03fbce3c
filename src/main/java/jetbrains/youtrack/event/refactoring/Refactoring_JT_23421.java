/*
 * Repairs comment text history. It selects "text" events newer than a fixed cutoff and, for each
 * distinct comment they target, replays that comment's text events backwards from the current
 * text. Any event whose old value cannot be computed throws and is removed. The suspected events
 * are listed once, and doUnit pages through that fixed list using the shared offset
 * processedEvents. processedComments makes sure each comment is replayed only once, even when
 * several suspected events point at it. A count of repaired comments is logged, and the
 * refactoring is then recorded as applied.
 */
package jetbrains.youtrack.event.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.PropertyRange;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl;
import jetbrains.youtrack.event.persistent.EventMethods;
import jetbrains.youtrack.event.rollback.DebugInfoMethods;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Refactoring_JT_23421 extends Refactoring {

  private static final String COMMENT_TEXT_MEMBER_NAME = "text";
  private static final String REFACTORING_KEY = "jetbrains.charisma.event.Refactoring_JT_23421";
  protected static Log log = LogFactory.getLog(Refactoring_JT_23421.class);

  public Refactoring_JT_23421() {
  }

  public void apply(final Entity applicationMetaData) {
    // The range below starts at the next value greater than this cutoff and runs to positive
    // infinity, so events stamped exactly at the cutoff are left out.
    Long minLastUpdatedDate = DateTimeOperations.<java.util.Date>convert(new Date(114, 0, 1));
    Set<Entity> processedComments = SetSequence.fromSet(new HashSet<Entity>());
    final Wrappers._int corruptedComments = new Wrappers._int(0);
    Iterable<Entity> es;
    es = QueryOperations.query(null, "PersistentEvent", new And(new PropertyRange("timestamp", PrimitiveAssociationSemantics.nextGreater(minLastUpdatedDate, Long.class), PrimitiveAssociationSemantics.positiveInfinity(Long.class)), new PropertyEqual("memberName", COMMENT_TEXT_MEMBER_NAME)));
    // Copying into a list fixes the sequence that the paging walks. Events removed later in the
    // run stay in this list and are caught by the isRemoved check.
    final List<Entity> suspectedEvents = Sequence.fromIterable(es).toListSequence();
    final Wrappers._int processedEvents = new Wrappers._int(0);
    doUnit("processed %d comment text persistent events", QueryOperations.getSize(suspectedEvents), (_FunctionTypes._return_P1_E0<? extends Integer, ? super Integer>)(Integer count)->{
      int processedInUnit = 0;

      // With a unit size of 50, the second call skips the first 50 listed events and takes the
      // next 50.
      for (Entity suspectedEvent : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(suspectedEvents, processedEvents.value), count))) {
        // The event is counted before the removed check, so skipped entries still advance the
        // offset and are not read again by the next unit.
        processedInUnit++;
        if (EntityOperations.isRemoved(suspectedEvent)) {
          continue;
        }
        Entity target = ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(suspectedEvent, "AbstractPersistentEvent")).getTarget(suspectedEvent);
        // Targets that are not issue comments, and comments already replayed through an earlier
        // suspected event, are passed over without any work.
        if (DnqUtils._instanceOf(target, "IssueComment") && !(QueryOperations.contains(processedComments, target))) {
          Comparable currentValue = PrimitiveAssociationSemantics.getBlobAsString(DnqUtils.cast(target, "IssueComment"), COMMENT_TEXT_MEMBER_NAME);
          boolean corrupted = false;
          // The comment's text events are walked in reverse query order. Each getOldPropertyValue
          // call turns the value after an event into the value before it, and that result feeds
          // the next call.
          for (Entity textEvent : Sequence.fromIterable(QueryOperations.reverse(QueryOperations.query(EventMethods.getPersistentEventsDirect(target, null), "PersistentEvent", new PropertyEqual("memberName", COMMENT_TEXT_MEMBER_NAME))))) {

            try {
              currentValue = ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(textEvent, "AbstractPersistentEvent")).getOldPropertyValue(currentValue, textEvent);
            } catch (RuntimeException ex) {
              // After a failure currentValue is left as it was, so the next event is replayed
              // against the last value that was computed successfully.
              corrupted = true;
              if (log.isInfoEnabled()) {
                log.info("Persistent event " + DebugInfoMethods.toDebugString(textEvent) + " successfully removed");
              }
              EntityOperations.remove(textEvent);
            }
          }
          // A comment adds one to the count however many of its events were removed.
          if (corrupted) {
            corruptedComments.value++;
            if (log.isInfoEnabled()) {
              log.info("Fixed corrupted comment " + target.toIdString() + " in issue " + ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(DnqUtils.cast(target, "IssueComment"), "issue"), "Issue")).getId(AssociationSemantics.getToOne(DnqUtils.cast(target, "IssueComment"), "issue")));
            }
          }
          // Both clean and repaired comments are recorded, so neither kind is replayed again.
          SetSequence.fromSet(processedComments).addElement(target);
        }
      }
      processedEvents.value += processedInUnit;
      // doUnit receives the number of list entries consumed, removed ones included, which matches
      // the advance of processedEvents.
      return processedInUnit;
    });

    if (log.isInfoEnabled()) {
      log.info("Total: fixed " + corruptedComments.value + " corrupted comments");
    }

    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(this.getName(), applicationMetaData);
  }

  public String getName() {
    return REFACTORING_KEY;
  }

}
