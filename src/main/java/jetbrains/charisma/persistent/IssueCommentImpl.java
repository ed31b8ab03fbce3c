package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.charisma.persistence.security.UserRoleImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;

/**
 * A comment of an issue: properties "text", "created", "updated", "deleted", "usesMarkdown"; links
 * "issue", "author", "updatedBy", "permittedGroup", "permittedUser" (to-many), "attachments".
 */
public class IssueCommentImpl extends BaseIssueCommentImpl {
  /**
   * run() registers this instance under the type name, and constructor builds comments through it.
   */
  private static String __ENTITY_TYPE__ = "IssueComment";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /** A new comment by the author on the issue (added to the issue's "comments"). */
  public static Entity constructor(Entity issue, Entity author, String text) {
    IssueCommentImpl impl = (IssueCommentImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__);
    Entity comment = impl._constructor(__ENTITY_TYPE__);
    DirectedAssociationSemantics.setToOne(comment, "issue", issue);
    DirectedAssociationSemantics.setToOne(comment, "author", author);
    // The text is stored as a blob property, not as a plain one like "deleted".
    PrimitiveAssociationSemantics.setBlob(comment, "text", text);
    // A new comment starts not deleted. "created" and "usesMarkdown" are not set here.
    PrimitiveAssociationSemantics.set(comment, "deleted", false);
    DirectedAssociationSemantics.createToMany(issue, "comments", comment);
    return comment;
  }

  /** Whether the current user may read the comment. */
  public boolean isAccessible(Entity comment) {
    // Always checks READ, for the thread's current user.
    return isAccessible(Operation.READ, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), comment);
  }

  /** The user may read the issue, holds READ_COMMENT in its project, and the comment is visible to them. */
  public boolean isAccessible(Operation operation, Entity user, Entity comment) {
    Entity issue = AssociationSemantics.getToOne(comment, "issue");
    IssueImpl issueImpl = (IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue");
    // All three must hold: reading the issue, READ_COMMENT in the issue's project, and the
    // comment's own visibility. A comment without an issue is denied.
    return issue != null && issueImpl.isAccessible(Operation.READ, user, issue)
        && UserRoleImpl.hasPermission(user, Permission.READ_COMMENT, issueImpl.getProject(issue))
        && Visibility.isVisible(comment, user);
  }
}
