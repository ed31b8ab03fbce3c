package jetbrains.charisma.rest;

import javax.ws.rs.core.Response;
import jetbrains.youtrack.core.security.Permission;

/**
 * Passes when the current user may change the application's administration; otherwise 403.
 */
public class HasAdminWriteSecurityConstraint {
  private HasAdminWriteSecurityConstraint() {
  }

  public static void check() {
    // Only the update permission is checked. Every failure is 403, even for the guest or an
    // unknown login.
    if (!RestSecurity.hasPermission(Permission.ADMIN_UPDATE_APP)) {
      throw RestSecurity.fail(Response.Status.FORBIDDEN, "You have no permission to change the administration.");
    }
  }
}
