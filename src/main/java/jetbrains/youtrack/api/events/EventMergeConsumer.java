package jetbrains.youtrack.api.events;

import jetbrains.exodus.entitystore.Entity;

/** Is told when an author's run of changes on an issue has settled into merges. */
public interface EventMergeConsumer {
  boolean isEnabled(Entity issue);

  /** A new event of the issue was queued for merging. */
  void onMergeStart(Entity event);

  /**
   * Receives a merge once the author's run of changes has settled.
   */
  void onMerge(EventMerge merge);
}
