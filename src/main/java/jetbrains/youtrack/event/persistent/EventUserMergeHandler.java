/*
 * Moves authorship of events away from a user who is merged or deleted. A merge reassigns the
 * events to the surviving user. A deletion reassigns them to the shared "deletedUser" bean and
 * does not use the successor. Both paths go through reassignPersistentEvents, which updates events
 * in pages of 10000 and flushes the session after each page.
 */
package jetbrains.youtrack.event.persistent;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.plugins.UserMergeHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class EventUserMergeHandler implements UserMergeHandler {
  public void userMerged(final Entity from, final Entity into) {
    reassignPersistentEvents(from, into);
  }

  public void userDeleted(final Entity deleted, final Entity successor) {
    final Entity deletedUser = (Entity) ServiceLocator.getBean("deletedUser");
    reassignPersistentEvents(deleted, deletedUser);
  }

  private void reassignPersistentEvents(final Entity from, final Entity into) {
    final Iterable<Entity> elements = QueryOperations.query(null, "AbstractPersistentEvent", new LinkEqual("author", from));
    boolean goOn = true;
    int skip = 0;
    int page = 10000;

    while (goOn) {
      // Each pass sets goOn only if it updated at least one event, so the loop stops after the
      // first empty page.
      goOn = false;

      // skip + page - skip equals page. skip stays 0: the updated events leave the query.
      for (Entity value : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(elements, skip), skip + page - skip)).toListSequence()) {
        goOn = true;
        DirectedAssociationSemantics.setToOne(value, "author", into);
      }

      // Flushing per page writes the reassignments before the next pass reads the query again.
      DnqUtils.getCurrentTransientSession().flush();
    }
  }

  public Integer priority() {
    return 100;
  }
}
