package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;

/**
 * A file attached to an issue: properties "name", "size", "created", "updated", "removed",
 * "draft"; links "issue", "author", "comment", "permittedGroup", "permittedUser" (to-many).
 */
public class IssueAttachmentImpl extends BasePersistentClassImpl {
  /**
   * The store's entity type name. run() registers this instance under it, and constructor fetches
   * that instance to build new entities.
   */
  private static String __ENTITY_TYPE__ = "IssueAttachment";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /** A new attachment of the issue (added to the issue's "attachments"). */
  public static Entity constructor(Entity issue, Entity author, String name, long size) {
    IssueAttachmentImpl impl = (IssueAttachmentImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__);
    Entity attachment = impl._constructor(__ENTITY_TYPE__);
    DirectedAssociationSemantics.setToOne(attachment, "issue", issue);
    DirectedAssociationSemantics.setToOne(attachment, "author", author);
    PrimitiveAssociationSemantics.set(attachment, "name", name);
    PrimitiveAssociationSemantics.set(attachment, "size", size);
    // A new attachment starts neither removed nor draft. "created" and "updated" are not set here.
    PrimitiveAssociationSemantics.set(attachment, "removed", false);
    PrimitiveAssociationSemantics.set(attachment, "draft", false);
    // Both directions are set: "issue" on the attachment and "attachments" on the issue.
    DirectedAssociationSemantics.createToMany(issue, "attachments", attachment);
    return attachment;
  }

  /** Whether the current user may see the attachment: they may read its issue and it is visible to them. */
  public static boolean checkAccess(Entity attachment) {
    Entity user = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    Entity issue = AssociationSemantics.getToOne(attachment, "issue");
    // An attachment without an issue is denied. Visibility is checked only after the issue READ
    // check passes.
    return issue != null && ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(Operation.READ, user, issue)
        && Visibility.isVisible(attachment, user);
  }

  /** Whether the attachment is visible to some users or groups only. */
  public boolean isSecured(Entity attachment) {
    return Visibility.isSecured(attachment);
  }
}
