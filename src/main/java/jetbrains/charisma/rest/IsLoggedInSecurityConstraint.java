package jetbrains.charisma.rest;

import javax.ws.rs.core.Response;

/**
 * Passes when the request is signed in as an existing user (not the guest); otherwise fails it with 401.
 */
public class IsLoggedInSecurityConstraint {
  private IsLoggedInSecurityConstraint() {
  }

  public static void check() {
    // The guest and an unknown login both give null here. Both get 401 with the WWW-Authenticate
    // header.
    if (RestSecurity.loggedInUser() == null) {
      throw RestSecurity.fail(Response.Status.UNAUTHORIZED, "You are not logged in.");
    }
  }
}
