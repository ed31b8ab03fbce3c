package jetbrains.charisma.rest;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.PersistentKt;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;

/**
 * What the security constraints share: the request's current user and the failures they raise.
 */
final class RestSecurity {
  private RestSecurity() {
  }

  /**
   * The user the request signed in as, or null (nobody, or the guest).
   */
  static Entity loggedInUser() {
    // Unlike currentUser, this gives null for the guest.
    return PersistentKt.getLoggedInUserOrNull();
  }

  /**
   * The request's user: the signed-in one, or the guest; null if that user does not exist.
   */
  static Entity currentUser() {
    return ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
  }

  static boolean hasPermission(Permission permission) {
    Entity user = currentUser();
    // No current user means no permission at all.
    return user != null && ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(permission, user);
  }

  static WebApplicationException fail(Response.Status status, String message) {
    // The message is the plain-text body of the answer.
    Response.ResponseBuilder response = Response.status(status).entity(message).type("text/plain");
    // Only a 401 carries the Basic challenge with the shared realm, so clients know to send
    // credentials.
    if (status == Response.Status.UNAUTHORIZED) {
      response.header("WWW-Authenticate", "Basic realm=\"" + BasicAuthSignIn.REALM + "\"");
    }
    // The exception is returned, not thrown, so callers write "throw fail(...)" and the branch
    // visibly ends.
    return new WebApplicationException(response.build());
  }
}
