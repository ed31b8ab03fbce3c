package jetbrains.charisma.service;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import org.springframework.stereotype.Component;

/** Finding the users the program relies on. */
@Component("userService")
public class UserService {
  /** The guest user, created when missing (in the current transaction). */
  public Entity checkGuest() {
    // Needs a transaction that may write, since a missing guest is created in it.
    return UserImpl.findOrCreate(CurrentUserProvider.GUEST);
  }
}
