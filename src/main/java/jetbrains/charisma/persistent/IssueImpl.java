package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.security.UserRoleImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.issue.IssueKeyImpl;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;

/**
 * An issue. Properties: "numberInProject", "summary", "description", "created", "updated",
 * "resolved", "deleted", "votes", "usesMarkdown", "jiraId"; custom field values under the field
 * prototype's id (a property for simple fields, a link for the others). Links: "project",
 * "reporter", "updatedBy", "draftOwner" (set while the issue is a draft), "permittedGroup" (who
 * may see it; none = everyone who may read the project's issues), "projectTrace" (keys it had in
 * former projects), "comments", "attachments", "tags", "voters", and one link per issue link type
 * and direction.
 */
public class IssueImpl extends IssueKeyImpl {
  private static String __ENTITY_TYPE__ = "Issue";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /** A new issue in the project, reported now by the reporter, numbered in the project. */
  public static Entity constructor(Entity project, Entity reporter, String summary) {
    IssueImpl impl = (IssueImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__);
    Entity issue = impl._constructor(__ENTITY_TYPE__);
    // One timestamp for both, so a new issue has "created" equal to "updated".
    long now = System.currentTimeMillis();
    DirectedAssociationSemantics.setToOne(issue, "project", project);
    DirectedAssociationSemantics.setToOne(issue, "reporter", reporter);
    PrimitiveAssociationSemantics.set(issue, "summary", summary);
    PrimitiveAssociationSemantics.set(issue, "created", now);
    PrimitiveAssociationSemantics.set(issue, "updated", now);
    // The number is whatever the project's nextIssueNumber hands out at creation.
    PrimitiveAssociationSemantics.set(issue, "numberInProject", ((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).nextIssueNumber(project));
    return issue;
  }

  /** Issues that are not drafts. */
  public static Iterable<Entity> getNonDrafts() {
    // A null "draftOwner" marks a non-draft. Deleted issues are included.
    return QueryOperations.query(null, __ENTITY_TYPE__, new LinkEqual("draftOwner", null));
  }

  /** The live (not deleted, not draft) issue with this readable id ("SHORT-12"), or null. */
  public static Entity fromId(String id) {
    if (id == null) {
      return null;
    }
    // The last dash splits the short name from the number, so a short name may hold dashes:
    // "A-B-7" is project "A-B", number 7.
    int dash = id.lastIndexOf('-');
    // No dash, or only a leading one ("-7"), leaves no short name.
    if (dash <= 0) {
      return null;
    }
    long number;
    try {
      // An empty or non-numeric tail ("SHORT-", "SHORT-x") gives null, not an exception.
      number = Long.parseLong(id.substring(dash + 1));
    } catch (NumberFormatException e) {
      return null;
    }
    Entity project = ProjectImpl.findByShortName(id.substring(0, dash));
    if (project == null) {
      return null;
    }
    // Deleted and draft matches are skipped, and the first live one is returned.
    for (Entity issue : QueryOperations.query(null, __ENTITY_TYPE__, new And(new LinkEqual("project", project), new PropertyEqual("numberInProject", number)))) {
      if (!isDeleted(issue) && !((IssueImpl) DnqUtils.getPersistentClassInstance(issue, __ENTITY_TYPE__)).isDraft(issue)) {
        return issue;
      }
    }
    return null;
  }

  /** Moves the issue to another project: its current key goes to "projectTrace", it gets the next number there. */
  public void moveToProject(Entity project, Entity issue) {
    Entity old = getProject(issue);
    // With no project, or the same one, nothing changes: no trace entry is added and the number is
    // kept.
    if (old == null || old.equals(project)) {
      return;
    }
    Long number = (Long) PrimitiveAssociationSemantics.get(issue, "numberInProject", Long.class, null);
    // The old key is traced before the project changes. A missing number is traced as 0.
    DirectedAssociationSemantics.createToMany(issue, "projectTrace", IssueKeyImpl.constructor(old, number == null ? 0 : number));
    DirectedAssociationSemantics.setToOne(issue, "project", project);
    // Numbered by the new project's counter, so the issue's readable key changes.
    PrimitiveAssociationSemantics.set(issue, "numberInProject", ((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).nextIssueNumber(project));
  }

  public Entity getProject(Entity issue) {
    return AssociationSemantics.getToOne(issue, "project");
  }

  public String getTitle(Entity issue) {
    // An issue without a summary gives "", never null.
    return (String) PrimitiveAssociationSemantics.get(issue, "summary", String.class, "");
  }

  public boolean isDraft(Entity issue) {
    return AssociationSemantics.getToOne(issue, "draftOwner") != null;
  }

  public boolean isResolved(Entity issue) {
    return PrimitiveAssociationSemantics.get(issue, "resolved", Long.class, null) != null;
  }

  static boolean isDeleted(Entity issue) {
    // A missing "deleted" value counts as not deleted.
    return Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(issue, "deleted", Boolean.class, false));
  }

  /** Access of the current user. */
  public boolean isAccessible(Operation operation, Entity issue) {
    return isAccessible(operation, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), issue);
  }

  /**
   * A draft is its owner's only. Otherwise the user needs the operation's issue permission in the
   * issue's project and, if the issue is visible to a group only, to be in that group or be its
   * reporter.
   */
  public boolean isAccessible(Operation operation, Entity user, Entity issue) {
    // No user, or no issue, means no access at all.
    if (EntityOperations.equals(user, null) || EntityOperations.equals(issue, null)) {
      return false;
    }
    Entity draftOwner = AssociationSemantics.getToOne(issue, "draftOwner");
    // A draft skips the permission and group checks: only its owner gets access.
    if (draftOwner != null) {
      return EntityOperations.equals(draftOwner, user);
    }
    if (!UserRoleImpl.hasPermission(user, Permission.forIssue(operation), getProject(issue))) {
      return false;
    }
    Entity group = AssociationSemantics.getToOne(issue, "permittedGroup");
    // The reporter passes even outside the permitted group, but still needs the project permission
    // checked above.
    return group == null || UserGroupImpl.contains(group, user) || EntityOperations.equals(AssociationSemantics.getToOne(issue, "reporter"), user);
  }
}
