/*
 * Deletes PersistentEvent entities whose memberName is "tags" and whose type is MODIFY_PROPERTY,
 * in units of at most PACK_SIZE, then marks the refactoring as applied. Deletion runs through
 * RefactoringUtil.doUnitTransactionalNew, and the applied mark is saved in a separate transaction
 * afterwards.
 */
package jetbrains.youtrack.event.refactoring;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.charisma.refactoring.RefactoringUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.EventTypeImpl;

public class RefactoringRemoveEmptyTagPropertyEvents_JT_28701 extends Refactoring {
  private static final String REFERENCE_LOG_TITLE = "Remove empty MODIFY_PROPERTY events";
  /**
   * Upper bound on how many events one unit deletes.
   */
  private static final int PACK_SIZE = 10000;
  private static final String REFACTORING_KEY = "jetbrains.charisma.event.RefactoringRemoveEmptyTagPropertyEvents_JT_28701";

  @Override
  public void apply(final Entity applicationMetaData) {
    final String msg = "deleted %d events. Speed %1.1f events/sec";

    // The closure receives the pack size for one unit and returns how many events it removed,
    // which is also the count fed into the progress message.
    RefactoringUtil.doUnitTransactionalNew(msg, -1, new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      @Override
      public Integer invoke(Integer packSize) {
        int unitProcessed = 0;
        // The query is rebuilt on each call, so each unit takes the first packSize matching events
        // still present.
        Iterable<Entity> tagsEvents = QueryOperations.query(null, "PersistentEvent", new And(new PropertyEqual("memberName", "tags"), new LinkEqual("type", EventTypeImpl.MODIFY_PROPERTY.get())));
        for (Entity event : Sequence.fromIterable(QueryOperations.take(tagsEvents, packSize))) {
          EntityOperations.remove(event);
          unitProcessed++;
        }
        return unitProcessed;
      }
    }, REFERENCE_LOG_TITLE, PACK_SIZE);

    // The applied mark gets its own transaction, opened only after the deletion units have
    // finished.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
      }
    });
  }

  @Override
  public String getName() {
    return REFACTORING_KEY;
  }

  /**
   * Returns false; this class opens its own transactions through doUnitTransactionalNew and
   * _Txn.run.
   */
  protected boolean requireTnx() {
    return false;
  }
}
