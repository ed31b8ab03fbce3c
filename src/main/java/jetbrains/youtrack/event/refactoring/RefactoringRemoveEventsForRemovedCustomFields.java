/*
 * Deletes PersistentEvent entities whose memberName has the "__CUSTOM_FIELD__" prefix but matches
 * no existing AbstractCustomFieldPrototype ID, then logs the count and marks the refactoring as
 * applied. The IDs of existing prototypes are gathered into a set first, and the events are then
 * filtered and removed in a single pass. No transaction is opened in this method.
 */
package jetbrains.youtrack.event.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringRemoveEventsForRemovedCustomFields extends Refactoring {

  private static final String REFACTORING_KEY = "jetbrains.charisma.refactoring.RefactoringRemoveEventsForRemovedCustomFields";

  protected static Log log = LogFactory.getLog(RefactoringRemoveEventsForRemovedCustomFields.class);

  @Override
  public void apply(final Entity applicationMetaData) {

    // Prototype IDs are collected once into a HashSet so each event needs only a constant-time
    // lookup.
    final Set<String> fieldIds = SetSequence.fromSetWithValues(new HashSet<String>(), Sequence.fromIterable(QueryOperations.queryGetAll("AbstractCustomFieldPrototype")).select(new ISelector<Entity, String>() {
      @Override
      public String select(final Entity it) {
        return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(it, "AbstractCustomFieldPrototype")).getId(it);
      }
    }));
    // The where filter is lazy: events are tested one by one while the loop below iterates and
    // removes them.
    final Iterable<Entity> events = Sequence.fromIterable(QueryOperations.queryGetAll("PersistentEvent")).where(new IWhereFilter<Entity>() {
      @Override
      public boolean accept(final Entity it) {
        final String memberName = (String) PrimitiveAssociationSemantics.get(it, "memberName", String.class, null);
        // Events without a memberName are never deleted.
        if (memberName == null) {
          return false;
        }
        // The whole memberName, prefix included, is looked up; for example "__CUSTOM_FIELD__abc"
        // survives only if that exact string is a prototype ID.
        return memberName.startsWith("__CUSTOM_FIELD__") && !SetSequence.fromSet(fieldIds).contains(memberName);
      }
    });

    int count = 0;
    for (Entity event : Sequence.fromIterable(events)) {
      // Counts each event as it is removed, for the final log line.
      count++;
      EntityOperations.remove(event);
    }

    if (log.isInfoEnabled()) {
      log.info("Deleted " + count + " events");
    }

    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }

  @Override
  public String getName() {
    return REFACTORING_KEY;
  }
}
