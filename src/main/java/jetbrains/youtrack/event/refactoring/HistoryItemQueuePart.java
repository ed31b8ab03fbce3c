/*
 * A piece of a history item queue: size items, each filled by its index.
 */
package jetbrains.youtrack.event.refactoring;

public interface HistoryItemQueuePart {
  int size();

  void populateItem(int index);
}
