/*
 * Creates empty user bundles and lists the users a bundle allows, merging the individual users and
 * the members of each linked group into one set.
 */
package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import java.util.LinkedHashSet;
import java.util.Set;

/** The users a user field may take: to-many links "individuals" (User) and "groups" (UserGroup). */
public class UserBundleImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "UserBundle";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public static Entity constructor() {
    return ((UserBundleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /** The individuals and the members of the groups. */
  public static Set<Entity> getAllUsers(Entity bundle) {
    // The LinkedHashSet drops a user reached twice, such as one listed directly and also through a
    // group. It keeps insertion order: individuals first, then members group by group.
    Set<Entity> users = new LinkedHashSet<Entity>();
    for (Entity user : AssociationSemantics.getToMany(bundle, "individuals")) {
      users.add(user);
    }
    for (Entity group : AssociationSemantics.getToMany(bundle, "groups")) {
      // Only direct members under "users" count. A group marked allUsersGroup is not expanded to
      // every user here.
      for (Entity user : AssociationSemantics.getToMany(group, "users")) {
        users.add(user);
      }
    }
    return users;
  }
}
