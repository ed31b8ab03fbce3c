/*
 * One link seen from a source issue: its link type, the issue linked to and which side it is.
 * getRole reads that side's role name from the prototype on each call.
 */
package jetbrains.charisma.links.persistent;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class LinkImpl implements Link {
  private final Entity prototype;
  private final Entity target;
  private final boolean outward;

  public LinkImpl(Entity prototype, Entity source, Entity target, Boolean outward) {
    this.prototype = prototype;
    this.target = target;
    // A null outward counts as the inward side.
    this.outward = Boolean.TRUE.equals(outward);
  }

  public Entity getPrototype() {
    return prototype;
  }

  public Entity getTarget() {
    return target;
  }

  public String getRole() {
    return ((AbstractIssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractIssueLinkPrototype")).getRoleName(outward, prototype);
  }
}
