// Stand-in for the maker's entity store: the stored state of one entity (in memory).
package jetbrains.exodus.entitystore;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeMap;

public final class EntityData {
  public final PersistentEntityId id;
  public final String type;
  public final TreeMap<String, Comparable> props = new TreeMap<>();
  public final TreeMap<String, byte[]> blobs = new TreeMap<>();
  public final TreeMap<String, LinkedHashSet<EntityId>> links = new TreeMap<>();

  public EntityData(PersistentEntityId id, String type) {
    this.id = id;
    this.type = type;
  }

  public EntityData copy() {
    EntityData d = new EntityData(id, type);
    d.props.putAll(props);
    d.blobs.putAll(blobs);
    for (Map.Entry<String, LinkedHashSet<EntityId>> e : links.entrySet()) {
      d.links.put(e.getKey(), new LinkedHashSet<>(e.getValue()));
    }
    return d;
  }
}
