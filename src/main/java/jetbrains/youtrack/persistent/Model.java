package jetbrains.youtrack.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

/**
 * Registers the persistent classes of the tracker's model with the store (each one's run()), so
 * that the code finds them by entity type name. Call once at start, before any transaction. The
 * event module's own persistent classes (jetbrains.youtrack.event.persistent: *Impl) and
 * jetbrains.youtrack.api.events.EventTypeImpl are registered by the caller the same way.
 */
public final class Model {
  /**
   * Holds only the static register and is not meant to be instantiated.
   */
  private Model() {
  }

  public static void register() {
    // Base classes sit ahead of their subclasses, e.g. BaseIssueCommentImpl before
    // IssueCommentImpl and AbstractIssueLinkPrototypeImpl before the live and removed link
    // prototypes. Add new entries the same way.
    BasePersistentClassImpl[] classes = {
        new jetbrains.youtrack.core.issue.IssueKeyImpl(),
        new jetbrains.charisma.persistent.IssueImpl(),
        new jetbrains.charisma.persistent.BaseIssueCommentImpl(),
        new jetbrains.charisma.persistent.IssueCommentImpl(),
        new jetbrains.charisma.persistent.IssueAttachmentImpl(),
        new jetbrains.charisma.persistent.ApplicationMetaDataImpl(),
        new jetbrains.youtrack.core.persistent.IssueFolderImpl(),
        new jetbrains.youtrack.core.persistent.ProjectImpl(),
        new jetbrains.charisma.smartui.watchFolder.WatchFolderImpl(),
        new jetbrains.charisma.smartui.persistent.IssueTagImpl(),
        new jetbrains.charisma.persistence.user.UserImpl(),
        new jetbrains.charisma.persistence.security.UserGroupImpl(),
        new jetbrains.charisma.persistence.security.UserRoleImpl(),
        new jetbrains.charisma.links.persistent.AbstractIssueLinkPrototypeImpl(),
        new jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl(),
        new jetbrains.charisma.links.persistent.RemovedIssueLinkPrototypeImpl(),
        new jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl(),
        new jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl(),
        new jetbrains.charisma.persistence.customfields.RemovedCustomFieldPrototypeImpl(),
        new jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl(),
        new jetbrains.charisma.persistence.customfields.BundleProjectCustomFieldImpl(),
        new jetbrains.charisma.persistence.customfields.UserProjectCustomFieldImpl(),
        new jetbrains.charisma.persistence.customfields.BundleImpl(),
        new jetbrains.charisma.persistence.customfields.FieldImpl(),
        new jetbrains.charisma.persistence.customfields.UserBundleImpl(),
    };
    // Runs in array order. If one run() throws, the classes after it stay unregistered and the
    // exception reaches the caller.
    for (BasePersistentClassImpl c : classes) {
      c.run();
    }
  }
}
