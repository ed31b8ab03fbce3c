/*
 * Sets a type on every persistent event whose memberName is not null: link modification if the
 * event carries an added or removed link, property modification otherwise. The work runs in packs
 * through RefactoringUtil.doUnitTransactionalNew. The closure and apply share the counter
 * totalProcessed, which holds how many matching events to skip before the next pack. Once every
 * pack is done, a separate transaction records the refactoring as applied. requireTnx returns
 * false, and apply opens its own transactions.
 */
package jetbrains.youtrack.event.refactoring;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.charisma.refactoring.RefactoringUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.EventTypeImpl;
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringSplitModifyEventType extends Refactoring {

  private static final String REFERENCE_LOG_TITLE = "Split MODIFY type";
  private static final int PACK_SIZE = 100000;

  protected static Log log = LogFactory.getLog(RefactoringSplitModifyEventType.class);
  private static final String REFACTORING_KEY = "jetbrains.charisma.event.RefactoringSplitModifyEventType";

  public RefactoringSplitModifyEventType() {
  }

  public void apply(final Entity applicationMetaData) {
    if (log.isInfoEnabled()) {
      log.info("Split MODIFY type: started");
    }

    final String msg = "processed %d events. Speed %1.1f events/sec";
    // The closure only changes the "type" link, never memberName, so events already handled stay
    // in the query result. Skipping totalProcessed of them reaches the first unhandled one.
    final Wrappers._int totalProcessed = new Wrappers._int(0);

    RefactoringUtil.<Integer>doUnitTransactionalNew(msg, -1, (_FunctionTypes._return_P1_E0<? extends Integer, ? super Integer>)(Integer packSize)->{

      int unitProcessed = 0;

      // Each call pages the same query. With a pack size of 100000, the first call takes events 0
      // to 99999 and the second call skips 100000 and takes the next 100000.
      for (Entity event : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(QueryOperations.query(null, "PersistentEvent", new UnaryNot(new PropertyEqual("memberName", (Comparable) null))), totalProcessed.value), packSize))) {
        if (isLinkEvent(event)) {
          DirectedAssociationSemantics.setToOne(event, "type", EventTypeImpl.MODIFY_LINK.get());
        } else {
          DirectedAssociationSemantics.setToOne(event, "type", EventTypeImpl.MODIFY_PROPERTY.get());
        }

        ++unitProcessed;
      }

      // The offset must advance by exactly the number handled, or the next pack would repeat or
      // miss events. The returned count is zero when a pack finds nothing.
      totalProcessed.value += unitProcessed;
      //noinspection UnnecessaryBoxing
      return Integer.valueOf(unitProcessed);
    }, REFERENCE_LOG_TITLE, PACK_SIZE);

    // This runs only after the whole paging loop has returned, so the refactoring is marked
    // applied only once every pack has been handled.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(RefactoringSplitModifyEventType.this.getName(), applicationMetaData);
      }
    });
  }

  public String getName() {
    return REFACTORING_KEY;
  }

  @Override
  protected boolean requireTnx() {
    return false;
  }

  /**
   * Returns true at the first link name that counts as an added or removed link. An event with no
   * links returns false and is typed as a property modification.
   */
  private boolean isLinkEvent(Entity evt) {
    for (String link : evt.getLinkNames()) {
      if (AbstractPersistentEventImpl.isAddedOrRemovedLinkName(link)) {
        return true;
      }
    }
    return false;
  }

}
