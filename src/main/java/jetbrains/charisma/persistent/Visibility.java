package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.entitystore.Entity;

/** Visibility of comments and attachments: to-many links "permittedGroup" and "permittedUser". */
final class Visibility {
  private Visibility() {
  }

  /** Visible to all when both are empty; else to their author, the permitted users and the members of the permitted groups. */
  static boolean isVisible(Entity e, Entity user) {
    // A missing user sees nothing, even an item with no restrictions.
    if (EntityOperations.equals(user, null)) {
      return false;
    }
    boolean restricted = false;
    for (Entity u : AssociationSemantics.getToMany(e, "permittedUser")) {
      restricted = true;
      if (EntityOperations.equals(u, user)) {
        return true;
      }
    }
    for (Entity g : AssociationSemantics.getToMany(e, "permittedGroup")) {
      restricted = true;
      if (UserGroupImpl.contains(g, user)) {
        return true;
      }
    }
    // The author counts only when the item is restricted. With both links empty, everyone sees it
    // anyway.
    return !restricted || EntityOperations.equals(AssociationSemantics.getToOne(e, "author"), user);
  }

  static boolean isSecured(Entity e) {
    // Only tests whether either link has a first element. No element is read.
    return AssociationSemantics.getToMany(e, "permittedUser").iterator().hasNext() || AssociationSemantics.getToMany(e, "permittedGroup").iterator().hasNext();
  }
}
