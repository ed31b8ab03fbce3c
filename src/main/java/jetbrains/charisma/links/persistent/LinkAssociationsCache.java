package jetbrains.charisma.links.persistent;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import org.springframework.stereotype.Component;

import java.util.HashMap;
import java.util.Map;

/** The issue link names of the live link types, with the side each one is. Read from the store on each call. */
@Component("linkAssociationsCache")
public class LinkAssociationsCache {
  /**
   * Keys are issue link names, and BOTH gives both sides of each type. When both sides share a
   * name, the inward entry overwrites the outward one.
   */
  public Map<String, Link_Direction> getAssociations(LinkDirection direction) {
    Map<String, Link_Direction> result = new HashMap<String, Link_Direction>();
    for (Entity prototype : QueryOperations.queryGetAll("IssueLinkPrototype")) {
      AbstractIssueLinkPrototypeImpl impl = (AbstractIssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "IssueLinkPrototype");
      if (direction != LinkDirection.INWARD) {
        result.put(impl.getAssociationName(true, prototype), new Link_Direction(prototype, true));
      }
      if (direction != LinkDirection.OUTWARD) {
        result.put(impl.getAssociationName(false, prototype), new Link_Direction(prototype, false));
      }
    }
    return result;
  }
}
