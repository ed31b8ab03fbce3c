/*
 * Queue builder that also reports an optional range of existing events to delete, and whether
 * recreating them can be skipped; either bound may be null.
 */
package jetbrains.youtrack.event.refactoring;

import org.jetbrains.annotations.Nullable;

public abstract class HistoryItemQueueBuilderDetectingDeleteRange extends AbstractHistoryItemQueueBuilder {
  public HistoryItemQueueBuilderDetectingDeleteRange(String actionName) {
    super(actionName);
  }

  @Nullable
  public abstract Long getDeleteFrom();

  @Nullable
  public abstract Long getDeleteTill();

  public abstract boolean notNeccecaryToRecreate();
}
