/*
 * Marshals issue-link events into either an IssueLinkChange or a compat LinkChangeField. The first
 * form needs a role name found for the event and the second a link direction, and each method
 * returns null when its lookup yields nothing. In the compat form, every removed or added issue
 * becomes a LinkImpl from the event's target issue, built with the direction's prototype and
 * outward flag.
 */
package jetbrains.youtrack.event.rest;

import jetbrains.charisma.links.persistent.LinkImpl;
import jetbrains.charisma.links.persistent.Link_Direction;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.event.category.LinksCategoryUtil;

public class LinksEventMarshaller extends AbstractEventMarshaller {
  public LinksEventMarshaller() {
  }

  @Override
  public Change marshall(jetbrains.youtrack.api.events.Event e) {
    String roleName = LinksCategoryUtil.findRoleName(e);
    // A null result signals that no link role matched this event.
    return roleName == null ? null : new IssueLinkChange(e, roleName);
  }

  @Override
  public CompatibleField marshallCompat(jetbrains.youtrack.api.events.Event e) {
    final Link_Direction direction = LinksCategoryUtil.getAssociation(e);
    if (direction == null) {
      return null;
    }
    // The event target is treated as an Issue and passed as both the old and the new issue.
    final Entity from = DnqUtils.cast(e.getTarget(), "Issue");
    return new LinkChangeField(from, Sequence.fromIterable(e.getRemovedLinks()).select(new ISelector<Entity, LinkImpl>() {
      public LinkImpl select(Entity it) {
        // The source is always the target issue and the other end is the linked issue. The
        // direction's outward flag is passed through unchanged.
        return new LinkImpl(direction.linkPrototype(), from, DnqUtils.cast(it, "Issue"), direction.outward());
      }
    }), from, Sequence.fromIterable(e.getAddedLinks()).select(new ISelector<Entity, LinkImpl>() {
      public LinkImpl select(Entity it) {
        return new LinkImpl(direction.linkPrototype(), from, DnqUtils.cast(it, "Issue"), direction.outward());
      }
    }));
  }
}
