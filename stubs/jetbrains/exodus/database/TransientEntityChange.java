// Stand-in for the maker's entity store: one changed entity, as handed to flush listeners.
package jetbrains.exodus.database;

import java.util.Map;
import java.util.Set;

public class TransientEntityChange {
  private final TransientChangesTracker changesTracker;
  private final TransientEntity transientEntity;
  private final TransientEntity snapshotEntity;
  private final Set<String> changedProperties;
  private final Map<String, LinkChange> changedLinksDetailed;
  private final EntityChangeType changeType;

  public TransientEntityChange(TransientChangesTracker changesTracker, TransientEntity transientEntity, TransientEntity snapshotEntity,
                               Set<String> changedProperties, Map<String, LinkChange> changedLinksDetailed, EntityChangeType changeType) {
    this.changesTracker = changesTracker;
    this.transientEntity = transientEntity;
    this.snapshotEntity = snapshotEntity;
    this.changedProperties = changedProperties;
    this.changedLinksDetailed = changedLinksDetailed;
    this.changeType = changeType;
  }

  public TransientChangesTracker getChangesTracker() { return changesTracker; }
  public TransientEntity getTransientEntity() { return transientEntity; }
  /** Read-only view of the entity as it was before the transaction. */
  public TransientEntity getSnapshotEntity() { return snapshotEntity; }
  /** Names of changed properties and blobs, or null if none. */
  public Set<String> getChangedProperties() { return changedProperties; }
  /** Changed links by name, or null if none. */
  public Map<String, LinkChange> getChangedLinksDetaled() { return changedLinksDetailed; }
  public EntityChangeType getChangeType() { return changeType; }

  public String toString() { return changeType + " " + transientEntity + " props=" + changedProperties + " links=" + changedLinksDetailed; }
}
