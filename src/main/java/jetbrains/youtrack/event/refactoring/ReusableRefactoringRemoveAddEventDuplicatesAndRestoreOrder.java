/*
 * Rebuilds persistent events: a restoring history-item queue builder is populated, then the import
 * utility recreates events from it under one action name, always reporting true.
 */
package jetbrains.youtrack.event.refactoring;

public class ReusableRefactoringRemoveAddEventDuplicatesAndRestoreOrder extends ReusableEventRefactoring {
  @Override
  protected boolean doApply() {
    final String actionName = "Delete duplicate events and restore order";
    final HistoryItemQueueBuilderDetectingDeleteRange qb = new RestoreEventsHistoryItemQueueBuilder(actionName);
    qb.populate();
    EventImportUtil.recreatePersistentEvents(actionName, qb);
    return true;
  }
}
