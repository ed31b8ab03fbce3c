package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.security.UserRoleImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;

/**
 * A user: properties "login", "fullName", "timeZone" (a zone id), "locale" (a language
 * tag); to-many link "groups".
 */
public class UserImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "User";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  public String getDisplayName(Entity user) {
    return getVisibleName(user);
  }

  /** Whether the user holds the permission for the whole application (a role of every project). */
  public boolean hasPermission(Permission permission, Entity user) {
    return UserRoleImpl.hasPermission(user, permission, null);
  }

  public boolean hasPermissionInProject(Permission permission, Entity project, Entity user) {
    return UserRoleImpl.hasPermission(user, permission, project);
  }

  /** The full name, or the login when there is none. */
  public String getVisibleName(Entity user) {
    String fullName = (String) PrimitiveAssociationSemantics.get(user, "fullName", String.class, null);
    // An empty full name counts as none.
    return fullName == null || fullName.isEmpty() ? getLogin(user) : fullName;
  }

  public String getVisibleNameWithLogin(Entity user) {
    String fullName = (String) PrimitiveAssociationSemantics.get(user, "fullName", String.class, null);
    // Full name "Admin" and login "root" give "Admin (root)"; without a full name, just "root".
    return fullName == null || fullName.isEmpty() ? getLogin(user) : fullName + " (" + getLogin(user) + ")";
  }

  public String getLogin(Entity user) {
    // Empty, never null, for a user without a login.
    return (String) PrimitiveAssociationSemantics.get(user, "login", String.class, "");
  }

  public static Entity findByLogin(String login) {
    // The first user with that login, or null.
    return QueryOperations.getFirst(QueryOperations.query(null, __ENTITY_TYPE__, new PropertyEqual("login", login)));
  }

  /** Finds the user by login or creates it (full name = login), member of the all-users group. */
  public static Entity findOrCreate(String login) {
    Entity user = findByLogin(login);
    // An existing user is returned as is, with its groups untouched.
    if (user == null) {
      UserImpl impl = (UserImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__);
      user = impl._constructor(__ENTITY_TYPE__);
      PrimitiveAssociationSemantics.set(user, "login", login);
      PrimitiveAssociationSemantics.set(user, "fullName", login);
      // A new user joins the all-users group, which is created when missing.
      UserGroupImpl.addUser(UserGroupImpl.findOrCreate(UserGroupImpl.getAllUsersGroupNameInLocale()), user);
    }
    return user;
  }
}
