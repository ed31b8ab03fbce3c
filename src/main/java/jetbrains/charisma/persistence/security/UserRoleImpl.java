package jetbrains.charisma.persistence.security;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;

import java.util.Arrays;

/**
 * A grant of permissions held in the store: property "permissions" (names of Permission, comma
 * separated), link "user" or link "group" (who holds it), link "project" (where; none = in every
 * project and for the application).
 */
public class UserRoleImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "UserRole";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /** Grants permissions to a user or a group (holder), in a project or (project null) everywhere. */
  public static Entity grant(Entity holder, Entity project, Permission... permissions) {
    UserRoleImpl impl = (UserRoleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__);
    Entity role = impl._constructor(__ENTITY_TYPE__);
    // A holder of any type other than User is linked as a group.
    DirectedAssociationSemantics.setToOne(role, "User".equals(holder.getType()) ? "user" : "group", holder);
    DirectedAssociationSemantics.setToOne(role, "project", project);
    StringBuilder names = new StringBuilder();
    for (Permission p : permissions) {
      // Joined by commas with no spaces: permissions A and B give "A,B".
      names.append(names.length() == 0 ? "" : ",").append(p.name());
    }
    // No permissions store an empty string, which matches no permission.
    PrimitiveAssociationSemantics.set(role, "permissions", names.toString());
    return role;
  }

  /**
   * Whether the user holds the permission, directly or through one of its groups (every user is in
   * the all-users group), by a role of the given project or of every project. With project null
   * only roles of every project count.
   */
  public static boolean hasPermission(Entity user, Permission permission, Entity project) {
    if (EntityOperations.equals(user, null)) {
      return false;
    }
    // Every role in the store is read on each call.
    for (Entity role : QueryOperations.queryGetAll(__ENTITY_TYPE__)) {
      Entity roleProject = AssociationSemantics.getToOne(role, "project");
      // Roles of another project are skipped. Roles without a project apply everywhere.
      if (roleProject != null && !EntityOperations.equals(roleProject, project)) {
        continue;
      }
      String names = (String) PrimitiveAssociationSemantics.get(role, "permissions", String.class, "");
      // Exact match per item, so "A" never matches "A_B". An empty string splits to one empty
      // item.
      if (!Arrays.asList(names.split(",")).contains(permission.name())) {
        continue;
      }
      Entity roleUser = AssociationSemantics.getToOne(role, "user");
      Entity roleGroup = AssociationSemantics.getToOne(role, "group");
      // A role can grant through its user link or its group link, and either one suffices.
      if (roleUser != null && EntityOperations.equals(roleUser, user)) {
        return true;
      }
      // Goes through contains, so a role of the all-users group grants to every user.
      if (roleGroup != null && UserGroupImpl.contains(roleGroup, user)) {
        return true;
      }
    }
    return false;
  }
}
