package jetbrains.charisma.links.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A type of issue link: properties "name", "sourceToTarget" and "targetToSource" (the role names
 * of each side), "sourceToTargetAssociationName" and "targetToSourceAssociationName" (the names of
 * the issue links that hold it: from the source issue and from the target issue).
 */
public class AbstractIssueLinkPrototypeImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "AbstractIssueLinkPrototype";

  /**
   * Registers this instance as the persistent class of its entity type; each subclass does the
   * same for its own type.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /** The issue link name of the outward (source to target) or the inward side. */
  public String getAssociationName(boolean outward, Entity prototype) {
    return (String) PrimitiveAssociationSemantics.get(prototype, outward ? "sourceToTargetAssociationName" : "targetToSourceAssociationName", String.class, null);
  }

  public String getRoleName(boolean outward, Entity prototype) {
    return (String) PrimitiveAssociationSemantics.get(prototype, outward ? "sourceToTarget" : "targetToSource", String.class, null);
  }

  /** "relates to" gives "$lrelates_to": issue-link members begin with "$l". */
  static String toAssociationName(String roleName) {
    // After trimming, each run of characters other than ASCII letters and digits becomes one
    // underscore: "is required for" gives "$lis_required_for". Role names that differ only in such
    // characters give the same name.
    return "$l" + roleName.trim().replaceAll("[^A-Za-z0-9]+", "_");
  }
}
