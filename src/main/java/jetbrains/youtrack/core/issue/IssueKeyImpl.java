package jetbrains.youtrack.core.issue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * An issue's key in one project: link "project" and property "numberInProject". Issues are keys
 * themselves (IssueImpl extends this); an issue moved out of a project keeps its former keys in
 * the link "projectTrace".
 */
public class IssueKeyImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "IssueKey";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /** The readable id: the project's short name, "-", the number in the project. */
  public String getId(Entity key) {
    Entity project = AssociationSemantics.getToOne(key, "project");
    String shortName = project == null ? "" : (String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, "");
    Long number = (Long) PrimitiveAssociationSemantics.get(key, "numberInProject", Long.class, null);
    // A missing project or number leaves its side empty: no project and number 7 give "-7".
    return shortName + "-" + (number == null ? "" : number.toString());
  }

  /** A new key of a project and a number (an entry of an issue's project trace). */
  public static Entity constructor(Entity project, long number) {
    // Uses the registered instance, so run() must have been called before.
    IssueKeyImpl impl = (IssueKeyImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__);
    Entity key = impl._constructor(__ENTITY_TYPE__);
    DirectedAssociationSemantics.setToOne(key, "project", project);
    PrimitiveAssociationSemantics.set(key, "numberInProject", number);
    return key;
  }
}
