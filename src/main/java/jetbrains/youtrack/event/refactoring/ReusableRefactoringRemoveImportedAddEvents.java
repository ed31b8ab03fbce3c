/*
 * Deletes every imported ADD event in batches and, before each deletion, resets the owning issue's
 * import type: LAYERED while the issue still has imported events that are not ADD, otherwise
 * cleared. Events that throw IllegalStateException are logged and left in place. Returns false
 * when nothing was removed.
 */
package jetbrains.youtrack.event.refactoring;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.refactoring.RefactoringUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.EventTypeImpl;
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl;
import jetbrains.youtrack.event.persistent.EventMethods;
import jetbrains.youtrack.event.persistent.EventSequenceTypeImpl;
import jetbrains.youtrack.event.rollback.DebugInfoMethods;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReusableRefactoringRemoveImportedAddEvents extends ReusableEventRefactoring {
  protected static Log log = LogFactory.getLog(ReusableRefactoringRemoveImportedAddEvents.class);

  @Override
  protected boolean doApply() {
    // Flips to false only after a successful removal, so it stays true both when no imported ADD
    // events exist and when every one was skipped.
    final Wrappers._boolean empty = new Wrappers._boolean(true);
    final Iterable<Entity> importedAddEvents = QueryOperations.query(null, "ImportedPersistentEvent", new LinkEqual("type", EventTypeImpl.ADD.get()));
    RefactoringUtil.processInBatchesReducingSequence("Imported ADD events clearance: processed %d imported ADD-events", importedAddEvents,
        new _FunctionTypes._void_P1_E0<Entity>() {
          public void invoke(Entity event) {
            try {
              Entity issue = ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(event, "AbstractPersistentEvent")).getIssue(event);
              // The UnaryNot excludes ADD events, so the event about to be removed, itself an ADD,
              // never counts toward LAYERED.
              if (!QueryOperations.isEmpty(QueryOperations.query(EventMethods.getImportedPersistentEventsDirect(issue, null), "AbstractPersistentEvent", new UnaryNot(new LinkEqual("type", EventTypeImpl.ADD.get()))))) {
                EventMethods.setImportType(issue, EventSequenceTypeImpl.LAYERED.get());
              } else {
                EventMethods.setImportType(issue, null);
              }
              EntityOperations.remove(event);
              empty.value = false;
            } catch (IllegalStateException ise) {
              if (log.isWarnEnabled()) {
                log.warn("Skip corrupted event " + DebugInfoMethods.toDebugString(event) + ", " + ise.getMessage());
              }
            }
          }
        }, 1000);
    // A run where every event was skipped also ends here and reports false with this message.
    if (empty.value) {
      if (log.isInfoEnabled()) {
        log.info("Imported ADD events clearance: no imported ADD-events were found");
      }
      return false;
    }
    return true;
  }
}
