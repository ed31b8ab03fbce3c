package jetbrains.charisma.rest;

import javax.ws.rs.core.Response;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;

/**
 * Passes when the issue exists and the current user may perform the operation on it; otherwise
 * 403 (404 for a missing issue).
 */
public class IsIssueAccessibleSecurityConstraint {
  private IsIssueAccessibleSecurityConstraint() {
  }

  public static void check(Entity issue, Operation operation) {
    // The issue is checked first, so a missing issue gives 404 whoever asks.
    if (issue == null) {
      throw RestSecurity.fail(Response.Status.NOT_FOUND, "Issue not found.");
    }
    Entity user = RestSecurity.currentUser();
    // This uses the current user, not the signed-in one, so the guest is checked with its own
    // access. An unknown login gets 403.
    if (user == null || !((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(operation, user, issue)) {
      throw RestSecurity.fail(Response.Status.FORBIDDEN, "You have no access to the issue.");
    }
  }
}
