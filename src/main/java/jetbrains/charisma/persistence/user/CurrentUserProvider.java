package jetbrains.charisma.persistence.user;

import jetbrains.charisma.main.PrincipalManager;
import jetbrains.exodus.entitystore.Entity;
import org.springframework.stereotype.Component;

/**
 * The user of the current thread's request, held by login: set by the sign-in of the REST layer,
 * cleared at the end of the request. Without one the current user is the guest. A temporary
 * principal (PrincipalManager) set on the thread comes first.
 */
@Component("currentUser")
public class CurrentUserProvider {
  public static final String GUEST = "guest";
  /**
   * One login per thread. clear removes it, so later work on the same thread runs as guest.
   */
  private static final ThreadLocal<String> LOGIN = new ThreadLocal<String>();

  public static void set(String login) {
    LOGIN.set(login);
  }

  public static void clear() {
    LOGIN.remove();
  }

  /** The current user in the current transaction (the guest if nobody signed in), or null if there is no such user. */
  public Entity get() {
    // A temporary principal wins over the signed-in login.
    Entity principal = PrincipalManager.temporaryPrincipal();
    if (principal != null) {
      return principal;
    }
    String login = LOGIN.get();
    // No login means the guest. An unknown login, or no guest user in the store, gives null.
    return UserImpl.findByLogin(login == null ? GUEST : login);
  }

  public GeneralUserProfile getGeneralProfile() {
    return new GeneralUserProfile(get());
  }
}
