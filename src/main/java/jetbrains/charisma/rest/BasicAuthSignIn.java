package jetbrains.charisma.rest;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import javax.ws.rs.ext.Provider;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import org.glassfish.jersey.server.monitoring.ApplicationEvent;
import org.glassfish.jersey.server.monitoring.ApplicationEventListener;
import org.glassfish.jersey.server.monitoring.RequestEvent;
import org.glassfish.jersey.server.monitoring.RequestEventListener;

/**
 * Sign-in stand-in: a request names its user by HTTP basic authentication (the login; the password
 * is not checked), and that login is the current user (CurrentUserProvider) from the start of the
 * request until its answer is written. A request without it runs as the guest; one that names a
 * login no user has has no current user. Both count as not logged in.
 */
@Provider
public class BasicAuthSignIn implements ApplicationEventListener {
  /**
   * The realm that RestSecurity.fail puts in the WWW-Authenticate header of a 401.
   */
  public static final String REALM = "YouTrack";

  @Override
  public void onEvent(ApplicationEvent event) {
  }

  @Override
  public RequestEventListener onRequest(RequestEvent requestEvent) {
    return new RequestEventListener() {
      @Override
      public void onEvent(RequestEvent event) {
        // MATCHING_START comes before a resource method is matched, so the user is set before any
        // constraint runs. FINISHED clears it so the user does not outlast the request.
        switch (event.getType()) {
          case MATCHING_START:
            String login = login(event.getContainerRequest().getHeaderString("Authorization"));
            if (login == null) {
              CurrentUserProvider.clear();
            } else {
              CurrentUserProvider.set(login);
            }
            break;
          case FINISHED:
            CurrentUserProvider.clear();
            break;
          default:
        }
      }
    };
  }

  /**
   * The login of a "Basic base64(login:password)" header, or null.
   */
  static String login(String authorization) {
    // The scheme name is matched case-insensitively, so "basic" is accepted as well as "Basic".
    if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
      return null;
    }
    String decoded;
    try {
      // trim drops spaces around the token. An invalid Base64 token makes decode throw
      // IllegalArgumentException, which counts as no login.
      decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      return null;
    }
    int colon = decoded.indexOf(':');
    // The login ends at the first colon, so the password may hold colons: "alice:a:b" gives
    // "alice". Without a colon, the whole text is the login.
    String login = colon < 0 ? decoded : decoded.substring(0, colon);
    // An empty login, as in ":pw", gives null, so the request runs as the guest.
    return login.isEmpty() ? null : login;
  }
}
