/*
 * Supplies the history item queue and delete range used to recreate all persistent events. Every
 * existing PersistentEvent is added to the queue as a HistoryItem. The delete range starts at id 0
 * and ends at the id of the last PersistentEvent returned by the query.
 */
package jetbrains.youtrack.event.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl;
import jetbrains.youtrack.event.rollback.DebugInfoMethods;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.Nullable;

public class FixingHolesHistoryItemQueueBuilder extends MissedHistoryItemQueueBuilder {
  protected static Log log = LogFactory.getLog(FixingHolesHistoryItemQueueBuilder.class);

  public FixingHolesHistoryItemQueueBuilder(String actionName) {
    super(actionName);
  }

  @Override
  @Nullable
  public Long getDeleteFrom() {
    // deletePeristentEvents reads null here as a start of 0.
    return null;
  }

  @Override
  @Nullable
  public Long getDeleteTill() {
    // With no PersistentEvent this returns null, which makes the later deletion skip entirely.
    Entity last = QueryOperations.getLast(QueryOperations.queryGetAll("PersistentEvent"));
    if (EntityOperations.equals(last, null)) {
      if (log.isInfoEnabled()) {
        log.info(actionName + ": Last old event for delete interval didn't found - events wasn't created yet");
      }
      return null;
    }
    if (log.isInfoEnabled()) {
      log.info(actionName + ": Found last old event for delete interval " + DebugInfoMethods.toDebugString(last));
    }
    return ((AbstractPersistentEventImpl) DnqUtils.getPersistentClassInstance(last, "AbstractPersistentEvent")).getId(last);
  }

  @Override
  protected void populateWithPersistentEvents() {
    if (log.isInfoEnabled()) {
      log.info(actionName + ": Started to add existed events to the history item queue");
    }
    List<Entity> events = getPersistentEvents();
    if (events.isEmpty()) {
      if (log.isInfoEnabled()) {
        log.info(actionName + ": No existed events");
      }
    } else {
      String msg = "Processed %d events. Speed %1.1f element/sec. Estimated finish at %s.";
      populate(msg, actionName, events, new _FunctionTypes._void_P1_E0<Entity>() {
        @Override
        public void invoke(Entity pEvent) {
          // The event itself fills both value slots of the item, together with its own timestamp
          // and author.
          FixingHolesHistoryItemQueueBuilder.this.queue.add(
              createItem((Long) PrimitiveAssociationSemantics.get(pEvent, "timestamp", null),
                  pEvent, pEvent, AssociationSemantics.getToOne(pEvent, "author")));
        }
      });
    }
  }

  @Override
  public AbstracrtHistoryItem createItem(Long t, Entity v0, Entity v1, Entity author) {
    return new HistoryItem(t, v0, v1, author);
  }
}
