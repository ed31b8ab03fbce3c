/*
 * Records an imported "add" event for an issue after deciding how the issue's event sequence is
 * typed. Unless the issue is already LAYERED, the new timestamp is compared with the last regular
 * and the last imported persistent event. If either of those is later, the issue is switched to
 * LAYERED; otherwise updateEventSequenceType is called with "ImportedPersistentEvent". The add
 * event is then created in every case.
 */
package jetbrains.youtrack.event.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.event.EventImporter;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class EventImporterImpl implements EventImporter {
  public void importAddEvent(Entity issue, Entity target, Entity author, long timestamp) {
    if (!(EntityOperations.equals(EventSequenceTypeImpl.LAYERED.get(), EventMethods.getEventSequenceType(issue)))) {
      final Entity lastImEvent = QueryOperations.getLast(EventMethods.getImportedPersistentEventsDirect(issue, null));
      final Entity lastReEvent = QueryOperations.getLast(EventMethods.getPersistentEventsDirect(issue, null));
      // && binds tighter than ||, so each null check guards only its own comparison. For example,
      // a last regular event at 200 with a timestamp of 100 makes the issue LAYERED, while an
      // equal timestamp does not.
      if (!(EntityOperations.equals(lastReEvent, null)) && (Long) PrimitiveAssociationSemantics.get(lastReEvent, "timestamp", null) > timestamp || !(EntityOperations.equals(lastImEvent, null)) && (Long) PrimitiveAssociationSemantics.get(lastImEvent, "timestamp", null) > timestamp) {
        EventMethods.setImportType(issue, EventSequenceTypeImpl.LAYERED.get());
      } else {
        EventMethods.updateEventSequenceType(issue, "ImportedPersistentEvent");
      }
    }
    ImportedPersistentEventImpl.createAddEvent(target, author, timestamp);
  }
}
