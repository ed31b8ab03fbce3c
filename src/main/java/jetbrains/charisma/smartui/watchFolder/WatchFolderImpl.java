package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.security.Operation;

/** A user's folder of issues: links "owner" (User) and "visibleForGroup" (UserGroup, may be unset). */
public class WatchFolderImpl extends IssueFolderImpl {
  private static String __ENTITY_TYPE__ = "WatchFolder";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /** Visible to its owner and to the members of its group. */
  public boolean isVisibleFor(Entity user, Entity folder) {
    // A null user sees nothing; checked before the owner comparison.
    if (EntityOperations.equals(user, null)) {
      return false;
    }
    if (EntityOperations.equals(AssociationSemantics.getToOne(folder, "owner"), user)) {
      return true;
    }
    // With no group set, only the owner sees the folder.
    Entity group = AssociationSemantics.getToOne(folder, "visibleForGroup");
    return group != null && UserGroupImpl.contains(group, user);
  }

  @Override
  public boolean isFolderAccessible(Operation operation, Entity user, Entity folder) {
    // Every operation, reading or changing, is decided by visibility alone.
    return isVisibleFor(user, folder);
  }
}
