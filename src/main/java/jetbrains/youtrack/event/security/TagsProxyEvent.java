/*
 * Filters tag events down to tags that are not the star tag and that are visible to the current
 * user, judged by each tag's own visibility check. The current user and the star name are fetched
 * once per filtering call and shared by every tag it tests.
 */
package jetbrains.youtrack.event.security;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.smartui.watchFolder.StarService;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.api.events.EventCategory;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

public class TagsProxyEvent extends AssociationProxyEvent<Entity> {
  public TagsProxyEvent(final Event event, final EventCategory category) {
    super(event, category);
  }

  @Override
  protected Iterable<Entity> filterVisibleLinks(final Iterable<Entity> tags) {
    // Both values are taken from service beans before filtering, so each tag test reuses them
    // instead of looking them up again.
    final Entity current = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    final String tagStarName = ((StarService) ServiceLocator.getBean("starService")).getStarName();
    return Sequence.fromIterable(tags).where(new IWhereFilter<Entity>() {
      public boolean accept(final Entity it) {
        // A missing name falls back to the folder null-name default. A tag whose name equals the
        // star name is dropped even if the visibility check would pass.
        return notEqual(PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName()), tagStarName) &&
            ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(it, "WatchFolder")).isVisibleFor(current, it);
      }
    });
  }

  private static boolean notEqual(final Object first, final Object second) {
    // Null-safe inequality where two nulls count as equal. For example, notEqual(null, null) is
    // false and notEqual(null, "x") is true; otherwise equals decides.
    return first != null ? !first.equals(second) : first != second;
  }
}
