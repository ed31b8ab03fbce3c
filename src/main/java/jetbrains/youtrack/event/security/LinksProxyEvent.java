/*
 * Filters issue-link events so that only linked issues that are not deleted and that pass the READ
 * access check remain. The event is shown only while its link type is still alive and some
 * filtered link is left.
 */
package jetbrains.youtrack.event.security;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.api.events.EventCategory;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.event.category.LinksCategoryUtil;

public class LinksProxyEvent extends AssociationProxyEvent<Entity> {
  public LinksProxyEvent(final Event event, final EventCategory category) {
    super(event, category);
  }

  @Override
  protected Iterable<Entity> filterVisibleLinks(final Iterable<Entity> links) {
    return Sequence.fromIterable(links).where(new IWhereFilter<Entity>() {
      public boolean accept(final Entity it) {
        // The deleted flag is tested first. Because && short-circuits, the READ access check runs
        // only for issues not marked deleted.
        return !(Boolean) PrimitiveAssociationSemantics.get(it, "deleted", Boolean.class, null) &&
            ((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).isAccessible(Operation.READ, it);
      }
    });
  }

  @Override
  public boolean isVisible() {
    // The link type check comes first, so the filtered added and removed links are only computed
    // when that check passes.
    return LinksCategoryUtil.hasAliveLinkType(event) && super.isVisible();
  }
}
