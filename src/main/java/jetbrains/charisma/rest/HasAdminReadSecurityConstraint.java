package jetbrains.charisma.rest;

import javax.ws.rs.core.Response;
import jetbrains.youtrack.core.security.Permission;

/**
 * Passes when the current user may read the application's administration; otherwise 403.
 */
public class HasAdminReadSecurityConstraint {
  private HasAdminReadSecurityConstraint() {
  }

  public static void check() {
    // A missing current user counts as having no permission, so the answer is 403 rather than 401.
    if (!RestSecurity.hasPermission(Permission.ADMIN_READ_APP)) {
      throw RestSecurity.fail(Response.Status.FORBIDDEN, "You have no permission to read the administration.");
    }
  }
}
