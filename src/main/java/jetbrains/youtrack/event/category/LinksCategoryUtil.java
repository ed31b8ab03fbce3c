/*
 * Static helpers that look up an event's member name in the link associations cache, fetched from
 * the service locator on every call. The match is used to test for a live link type or to get a
 * role name.
 */
package jetbrains.youtrack.event.category;

import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.charisma.links.persistent.LinkAssociationsCache;
import jetbrains.charisma.links.persistent.LinkDirection;
import jetbrains.charisma.links.persistent.Link_Direction;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.Event;

import org.jetbrains.annotations.Nullable;

public class LinksCategoryUtil {

  @Nullable
  public static Link_Direction getAssociation(Event e) {
    return MapSequence.fromMap(((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAssociations(LinkDirection.BOTH)).get(e.getMemberName());
  }

  public static boolean hasAliveLinkType(Event e) {
    return getAssociation(e) != null;
  }

  @Nullable
  public static String findRoleName(Event e) {
    Link_Direction association = getAssociation(e);
    // With no association the result is null. Otherwise the link prototype is cast to its
    // persistent class and asked for the role name on the side chosen by the association's outward
    // flag.
    return (association == null ? null : ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(association.linkPrototype(), "IssueLinkPrototype")).getRoleName(association.outward().booleanValue(), association.linkPrototype()));
  }
}
