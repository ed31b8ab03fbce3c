/*
 * Persistent class of projects. The static constructor and findByShortName use the instance
 * registered by run, so run must have executed first. Issue numbers come from the
 * maxNumberInProject counter, which the constructor starts at 0. Read and write access to a
 * project is decided by the issue permission that matches the operation.
 */
package jetbrains.youtrack.core.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.charisma.persistence.security.UserRoleImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;

/**
 * A project: properties "name", "shortName", "maxNumberInProject" (the last number given to an
 * issue); links "leader", "fields" (its ProjectCustomFields).
 */
public class ProjectImpl extends IssueFolderImpl {
  /**
   * A separate field from the parent's own; every lookup in this class uses "Project".
   */
  private static String __ENTITY_TYPE__ = "Project";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public static Entity constructor(String name, String shortName, Entity leader) {
    ProjectImpl impl = (ProjectImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__);
    Entity project = impl._constructor(__ENTITY_TYPE__);
    PrimitiveAssociationSemantics.set(project, "name", name);
    PrimitiveAssociationSemantics.set(project, "shortName", shortName);
    // Starting the counter at 0 makes the first nextIssueNumber call return 1.
    PrimitiveAssociationSemantics.set(project, "maxNumberInProject", 0L);
    DirectedAssociationSemantics.setToOne(project, "leader", leader);
    return project;
  }

  public static Entity findByShortName(String shortName) {
    // The match must be exact. If several projects share a short name, the one returned depends on
    // query order.
    return QueryOperations.getFirst(QueryOperations.query(null, __ENTITY_TYPE__, new PropertyEqual("shortName", shortName)));
  }

  /** Gives the next issue number of the project. */
  public long nextIssueNumber(Entity project) {
    // A missing counter reads as 0. For example, a stored 41 becomes 42, which is written back and
    // returned, so the counter always holds the last number given out.
    long next = (Long) PrimitiveAssociationSemantics.get(project, "maxNumberInProject", Long.class, 0L) + 1;
    PrimitiveAssociationSemantics.set(project, "maxNumberInProject", next);
    return next;
  }

  /** The project's field of the prototype with this name, or null. */
  public Entity getProjectCustomField(String name, Entity project) {
    for (Entity field : AssociationSemantics.getToMany(project, "fields")) {
      Entity prototype = AssociationSemantics.getToOne(field, "prototype");
      // Fields without a prototype or with an unnamed prototype are skipped, and the first match
      // in link order wins. A null name throws NullPointerException.
      if (prototype != null && name.equals(PrimitiveAssociationSemantics.get(prototype, "name", String.class, null))) {
        return field;
      }
    }
    return null;
  }

  /** A project is readable by the users who may read its issues. */
  @Override
  public boolean isFolderAccessible(Operation operation, Entity user, Entity project) {
    // Permission.forIssue maps the operation: UPDATE checks UPDATE_ISSUE, DELETE checks
    // DELETE_ISSUE, and READ and PRIVATE_READ both check READ_ISSUE, all within this project.
    return UserRoleImpl.hasPermission(user, Permission.forIssue(operation), project);
  }
}
