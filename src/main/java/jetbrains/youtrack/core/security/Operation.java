package jetbrains.youtrack.core.security;

/** What a user wants to do with an entity; mapped to the permission it needs. */
public enum Operation {
  /**
   * Only UPDATE and DELETE get an issue permission of their own; the rest need READ_ISSUE.
   */
  READ, PRIVATE_READ, UPDATE, DELETE
}
