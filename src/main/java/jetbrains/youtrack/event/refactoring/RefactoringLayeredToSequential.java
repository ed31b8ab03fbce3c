/*
 * Corrects issues that have imported events and are marked LAYERED when their event order does not
 * actually interleave. It runs only when the configuration parameter KEY is "true". Issues
 * targeted by ImportedPersistentEvent are intersected with LAYERED issues, and each is checked in
 * batches: an issue with no real events becomes ONLY_IMPORTED, and one whose first real event is
 * later than its last imported event becomes SEQUENTIAL_IMPORTED_REAL. Two counters track the two
 * fixes and are logged at the end.
 */
package jetbrains.youtrack.event.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.charisma.main.ConfigurationParameter;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.charisma.refactoring.RefactoringUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl;
import jetbrains.youtrack.event.persistent.EventMethods;
import jetbrains.youtrack.event.persistent.EventSequenceTypeImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeFieldType;

public class RefactoringLayeredToSequential extends Refactoring {
  public static final String KEY = "jetbrains.charisma.event.RefactoringFixIncorrectlyLayeredEvents";

  protected static Log log = LogFactory.getLog(RefactoringLayeredToSequential.class);

  public boolean shouldApply(Entity applicationMetaData) {
    // Comparing from the literal side means an unset parameter gives false rather than an
    // exception.
    return "true".equals(ConfigurationParameter.getParameter(KEY));
  }

  @Override
  public void apply(Entity applicationMetaData) {

    super.apply(applicationMetaData);

    // selectDistinct yields each issue once even when it has many imported events.
    Iterable<Entity> issuesWithImportedPersistentEvents =
      QueryOperations.selectDistinct(QueryOperations.queryGetAll("ImportedPersistentEvent"), AbstractPersistentEventImpl.getTargetAssociationName("Issue"));

    // Materialised as a list so its size can be logged and it can be handed to the batch
    // processor.
    List<Entity> issuesWithLayeredEvents = Sequence.fromIterable(QueryOperations.intersect(issuesWithImportedPersistentEvents,
      QueryOperations.query("Issue", new LinkEqual("__EVENT_SEQUENCE_TYPE", EventSequenceTypeImpl.LAYERED.get())))).toListSequence();

    if (log.isInfoEnabled()) {
      log.info("Found " + QueryOperations.getSize(issuesWithLayeredEvents) + " issues with layered imported events");
    }

    final Wrappers._int incorrectlyMarkedAsLayeredImported = new Wrappers._int(0);
    final Wrappers._int incorrectlyMarkedAsLayeredSequential = new Wrappers._int(0);

    // Looked up once and reused for every issue in the batches.
    final Entity sequential = EventSequenceTypeImpl.SEQUENTIAL_IMPORTED_REAL.get();

    // Issues are processed in batches of 100, with progress logged through the given message.
    RefactoringUtil.processListInBatches("Checked %d issues with imported events", issuesWithLayeredEvents, new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity issue) {

        Entity firstRealEvent = QueryOperations.getFirst(EventMethods.getPersistentEventsDirect(issue, null));
        Entity lastImportedEvent = QueryOperations.getLast(EventMethods.getImportedPersistentEventsDirect(issue, null));

        boolean noRealEvents = EntityOperations.equals(firstRealEvent, null);
        // First real event at 5000 and last imported at 4000 gives GT true, so the issue turns
        // sequential; at equal timestamps, or with real events but no imported one, the issue
        // stays LAYERED.
        if (noRealEvents || (!EntityOperations.equals(lastImportedEvent, null)
          && DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(firstRealEvent, "timestamp", null), CompareType.GT,
          (Long) PrimitiveAssociationSemantics.get(lastImportedEvent, "timestamp", null), DateTimeFieldType.millisOfSecond()))) {
          // all real events are more recent than the last imported one, or there are no real events at all:
          // issue is incorrectly marked as LAYERED
          if (noRealEvents) {
            incorrectlyMarkedAsLayeredImported.value++;
            EventMethods.setImportType(issue, EventSequenceTypeImpl.ONLY_IMPORTED.get());
          } else {
            incorrectlyMarkedAsLayeredSequential.value++;
            EventMethods.setImportType(issue, sequential);
          }
        }
      }
    }, 100);

    if (log.isInfoEnabled()) {
      log.info("Fixed " + incorrectlyMarkedAsLayeredSequential.value + " issues with events incorrectly marked as layered, and " + incorrectlyMarkedAsLayeredImported.value + " with only imported events");
    }
  }
}
