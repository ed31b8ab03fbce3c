package jetbrains.charisma.links.persistent;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.metadata.AssociationEndCardinality;
import jetbrains.exodus.query.metadata.AssociationType;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/** A live type of issue link. */
public class IssueLinkPrototypeImpl extends AbstractIssueLinkPrototypeImpl {
  private static String __ENTITY_TYPE__ = "IssueLinkPrototype";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * The first link type with that name; findOrCreate treats a null result as a missing type.
   */
  public static Entity find(String name) {
    return QueryOperations.getFirst(QueryOperations.query(null, __ENTITY_TYPE__, new PropertyEqual("name", name)));
  }

  /** The link type of that name, created with the two role names when missing. */
  public static Entity findOrCreate(String name, String sourceToTarget, String targetToSource) {
    // A type that is found keeps its stored role names; the arguments are not compared with them.
    Entity prototype = find(name);
    if (prototype == null) {
      IssueLinkPrototypeImpl impl = (IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__);
      prototype = impl._constructor(__ENTITY_TYPE__);
      PrimitiveAssociationSemantics.set(prototype, "name", name);
      PrimitiveAssociationSemantics.set(prototype, "sourceToTarget", sourceToTarget);
      PrimitiveAssociationSemantics.set(prototype, "targetToSource", targetToSource);
      PrimitiveAssociationSemantics.set(prototype, "sourceToTargetAssociationName", toAssociationName(sourceToTarget));
      PrimitiveAssociationSemantics.set(prototype, "targetToSourceAssociationName", toAssociationName(targetToSource));
    }
    // The issue's two link ends are known to the model (a rollback of a link event reads their cardinality).
    for (String end : new String[]{toAssociationName(sourceToTarget), toAssociationName(targetToSource)}) {
      // Runs whether the type was found or created, so the ends are registered on every start. The
      // names come from the arguments, not from the stored properties.
      DnqUtils.getModelMetaData().addAssociationEnd("Issue", "Issue", AssociationType.Directed, end, AssociationEndCardinality._0_n, null);
    }
    return prototype;
  }

  /** Whether some live link type holds issue links of this name. */
  public static boolean isValidLinkName(String linkName) {
    if (linkName == null) {
      return false;
    }
    // A name counts when it is either the outward or the inward issue link name of some type.
    return !QueryOperations.isEmpty(QueryOperations.query(null, __ENTITY_TYPE__, new PropertyEqual("sourceToTargetAssociationName", linkName)))
        || !QueryOperations.isEmpty(QueryOperations.query(null, __ENTITY_TYPE__, new PropertyEqual("targetToSourceAssociationName", linkName)));
  }

  /** Links the issues: from's outward link and to's inward link. */
  public void link(Entity from, Entity to, Entity prototype) {
    // Both issues get the link. For a type whose two roles are the same, such as Relates, both
    // sides use one name.
    DirectedAssociationSemantics.createToMany(from, getAssociationName(true, prototype), to);
    DirectedAssociationSemantics.createToMany(to, getAssociationName(false, prototype), from);
  }
}
