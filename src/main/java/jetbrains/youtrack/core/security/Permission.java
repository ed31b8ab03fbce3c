package jetbrains.youtrack.core.security;

/** Permissions granted to users and groups through roles held in the store (see UserRoleImpl). */
public enum Permission {
  READ_ISSUE, UPDATE_ISSUE, DELETE_ISSUE, READ_COMMENT, ADMIN_READ_APP, ADMIN_UPDATE_APP;

  /** The issue permission an operation needs. */
  public static Permission forIssue(Operation op) {
    switch (op) {
      case UPDATE: return UPDATE_ISSUE;
      case DELETE: return DELETE_ISSUE;
      // READ and PRIVATE_READ land here, and so would any operation added later.
      default: return READ_ISSUE;
    }
  }
}
