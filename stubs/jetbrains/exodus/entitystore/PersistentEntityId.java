// Stand-in for the maker's entity store: the id implementation; toString() is "typeId-localId".
package jetbrains.exodus.entitystore;

public class PersistentEntityId implements EntityId {
  private final int typeId;
  private final long localId;

  public PersistentEntityId(int typeId, long localId) {
    this.typeId = typeId;
    this.localId = localId;
  }

  public PersistentEntityId(EntityId id) {
    this(id.getTypeId(), id.getLocalId());
  }

  public int getTypeId() { return typeId; }
  public long getLocalId() { return localId; }

  /** Parses "typeId-localId" (as made by toString / toIdString). */
  public static PersistentEntityId toEntityId(String representation) {
    int dash = representation.indexOf('-');
    if (dash <= 0) throw new IllegalArgumentException("Invalid entity id: " + representation);
    return new PersistentEntityId(Integer.parseInt(representation.substring(0, dash).trim()), Long.parseLong(representation.substring(dash + 1).trim()));
  }

  public int compareTo(EntityId o) {
    int c = Integer.compare(typeId, o.getTypeId());
    return c != 0 ? c : Long.compare(localId, o.getLocalId());
  }

  public boolean equals(Object o) {
    return o instanceof EntityId && ((EntityId) o).getTypeId() == typeId && ((EntityId) o).getLocalId() == localId;
  }

  public int hashCode() { return typeId * 31 + Long.hashCode(localId); }

  public String toString() { return typeId + "-" + localId; }
}
