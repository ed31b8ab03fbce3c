package jetbrains.charisma.persistence.security;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A group of users: property "name", property "allUsersGroup" (true for the group every user is
 * in), to-many link "users". The user side is the to-many link "groups" of User.
 */
public class UserGroupImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "UserGroup";
  private static final String ALL_USERS = "All Users";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  public String getDisplayName(Entity group) {
    return (String) PrimitiveAssociationSemantics.get(group, "name", String.class, "");
  }

  public static String getAllUsersGroupNameInLocale() {
    // Always this fixed text, whatever the locale.
    return ALL_USERS;
  }

  public static Entity find(String name) {
    // The first group of that name, or null.
    return QueryOperations.getFirst(QueryOperations.query(null, __ENTITY_TYPE__, new PropertyEqual("name", name)));
  }

  /** Finds the group by name or creates it (the all-users group is marked as such). */
  public static Entity findOrCreate(String name) {
    Entity group = find(name);
    if (group == null) {
      UserGroupImpl impl = (UserGroupImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__);
      group = impl._constructor(__ENTITY_TYPE__);
      PrimitiveAssociationSemantics.set(group, "name", name);
      // Only a group named exactly "All Users" is flagged. The flag is set only when the group is
      // created.
      PrimitiveAssociationSemantics.set(group, "allUsersGroup", ALL_USERS.equals(name));
    }
    return group;
  }

  public static void addUser(Entity group, Entity user) {
    // Both directions are written: contains reads "users", and getMostRelatedGroup reads the
    // user's "groups".
    DirectedAssociationSemantics.createToMany(group, "users", user);
    DirectedAssociationSemantics.createToMany(user, "groups", group);
  }

  public static boolean contains(Entity group, Entity user) {
    // A missing group or user is in no group.
    if (EntityOperations.equals(group, null) || EntityOperations.equals(user, null)) {
      return false;
    }
    // The all-users group holds every user, linked or not. A missing flag counts as false.
    if (Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(group, "allUsersGroup", Boolean.class, false))) {
      return true;
    }
    for (Entity member : AssociationSemantics.getToMany(group, "users")) {
      if (EntityOperations.equals(member, user)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The group through which the author most likely sees the issue: the issue's visibility group if
   * the author is in it, else the author's first own group, else null.
   */
  public static Entity getMostRelatedGroup(Entity issue, Entity author) {
    if (EntityOperations.equals(author, null)) {
      return null;
    }
    // A null issue goes straight to the author's own groups.
    Entity group = issue == null ? null : AssociationSemantics.getToOne(issue, "permittedGroup");
    if (group != null && contains(group, author)) {
      return group;
    }
    // Null when the author is in no group.
    return QueryOperations.getFirst(AssociationSemantics.getToMany(author, "groups"));
  }
}
