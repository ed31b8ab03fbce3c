/*
 * Wraps user entities in GeneralUserProfile and decides who may act on a profile. The decision
 * compares the target user with the user that the "currentUser" bean returns.
 */
package jetbrains.charisma.service;

import com.jetbrains.teamsys.dnq.database.EntityOperations;
import jetbrains.charisma.persistence.security.UserRoleImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.GeneralUserProfile;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;
import org.springframework.stereotype.Component;

@Component("userProfileService")
public class UserProfileService {
  public GeneralUserProfile getGeneralUserProfile(Entity user) {
    return new GeneralUserProfile(user);
  }

  /** Profiles are readable by everyone signed in; changed by their user or an administrator. */
  public boolean isProfileAccessible(Operation operation, Entity user) {
    // The provider is fetched on each call rather than cached, so each check uses its current
    // answer.
    Entity current = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    // This runs before the READ shortcut, so a missing current user or a missing target denies
    // even reading.
    if (EntityOperations.equals(current, null) || EntityOperations.equals(user, null)) {
      return false;
    }
    if (operation == Operation.READ) {
      return true;
    }
    // Any other operation is allowed to the profile's own user, or to someone holding
    // ADMIN_UPDATE_APP, checked with null as its third argument.
    return EntityOperations.equals(current, user) || UserRoleImpl.hasPermission(current, Permission.ADMIN_UPDATE_APP, null);
  }
}
