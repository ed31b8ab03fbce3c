/*
 * Collects the history items of one action into a timestamp-ordered priority queue. populate()
 * fills it from five sources in a fixed order: persistent events first, then issues, comments,
 * attachments and work items, each supplied by a subclass. The protected helpers run a source
 * through RefactoringUtil.doUnitTransactionalNew in batches. A subclass only has to say how many
 * items there are and how to handle the one at a given index.
 */
package jetbrains.youtrack.event.refactoring;

import java.util.List;
import java.util.PriorityQueue;

import jetbrains.charisma.refactoring.RefactoringUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public abstract class AbstractHistoryItemQueueBuilder {
  protected String actionName;
  protected PriorityQueue<AbstracrtHistoryItem> queue;

  public AbstractHistoryItemQueueBuilder(String actionName) {
    this.actionName = actionName;
    this.queue = new PriorityQueue<AbstracrtHistoryItem>();
  }

  public PriorityQueue<AbstracrtHistoryItem> toQueue(){
    return queue;
  }

  public void populate(){
    populateWithPersistentEvents();
    populateWithIssues();
    populateWithComments();
    populateWithAttachments();
    populateWithWorkItems();
  }

  abstract protected void populateWithPersistentEvents();

  abstract protected void populateWithIssues();

  abstract protected void  populateWithComments();

  abstract protected void  populateWithAttachments();

  abstract protected void  populateWithWorkItems();

  /**
   * The callback receives a pack size and processes indices from the running total up to that many
   * more, capped at total. For example, total 2500 with packs of 1000 gives 0-999, 1000-1999, then
   * 2000-2499, returning 1000, 1000, 500.
   */
  protected void populate(String msg, String name, final HistoryItemQueuePart queuePart){
    final int total = queuePart.size();
    final Wrappers._int totalProcessed = new Wrappers._int(0);
    RefactoringUtil.doUnitTransactionalNew(msg, total, new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer packSize) {
        int processedInUnit = 0;
        int unitLimit = totalProcessed.value + packSize;
        for (int index = totalProcessed.value; index < unitLimit && index < total; index++) {
          queuePart.populateItem(index);
          processedInUnit++;
        }
        totalProcessed.value = totalProcessed.value + processedInUnit;
        return processedInUnit;
      }
    }, name, 1000);
  }


  protected <T extends Entity> void  populate(String msg, String name, final List<T> entities, final _FunctionTypes._void_P1_E0<? super T> processEntity) {
    populate(msg, name, new HistoryItemQueuePart() {
      public int size() {
        return entities.size();
      }

      public void populateItem(int index) {
        processEntity.invoke(entities.get(index));
      }
    });
  }
}
