// Stand-in for the maker's entity store: the added and removed targets of one link in a change.
package jetbrains.exodus.database;

import java.util.Set;

public class LinkChange {
  private final String linkName;
  private final Set<TransientEntity> addedEntities;
  private final Set<TransientEntity> removedEntities;

  public LinkChange(String linkName, Set<TransientEntity> addedEntities, Set<TransientEntity> removedEntities) {
    this.linkName = linkName;
    this.addedEntities = addedEntities;
    this.removedEntities = removedEntities;
  }

  public String getLinkName() { return linkName; }
  public Set<TransientEntity> getAddedEntities() { return addedEntities; }
  public Set<TransientEntity> getRemovedEntities() { return removedEntities; }
  public int getAddedEntitiesSize() { return addedEntities.size(); }
  public int getRemovedEntitiesSize() { return removedEntities.size(); }

  public LinkChangeType getChangeType() {
    if (addedEntities.isEmpty()) return LinkChangeType.REMOVE;
    return removedEntities.isEmpty() ? LinkChangeType.ADD : LinkChangeType.ADD_AND_REMOVE;
  }

  public String toString() { return linkName + ": +" + addedEntities + " -" + removedEntities; }
}
