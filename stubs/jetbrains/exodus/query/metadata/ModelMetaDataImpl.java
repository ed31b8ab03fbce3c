// Stand-in for the maker's entity store metadata: the model, extensible at run time.
package jetbrains.exodus.query.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ModelMetaDataImpl implements ModelMetaData {
  private final Map<String, EntityMetaData> types = new ConcurrentHashMap<>();

  public EntityMetaData getEntityMetaData(String typeName) {
    return typeName == null ? null : types.get(typeName);
  }

  /** Declares a type (idempotent) and returns its metadata. */
  public EntityMetaData addEntityMetaData(String typeName) {
    return types.computeIfAbsent(typeName, t -> new EntityMetaData(this, t));
  }

  public void setSuperType(String typeName, String superTypeName) {
    addEntityMetaData(typeName).setSuperType(superTypeName);
    if (superTypeName != null) addEntityMetaData(superTypeName);
  }

  public boolean isSubType(String typeName, String superTypeName) {
    if (typeName == null || superTypeName == null) return false;
    if (typeName.equals(superTypeName)) return true;
    EntityMetaData m = types.get(typeName);
    return m != null && m.getAllSuperTypes().contains(superTypeName);
  }

  public Set<String> getTypeWithSubTypes(String typeName) {
    Set<String> r = new LinkedHashSet<>();
    r.add(typeName);
    for (EntityMetaData m : types.values()) if (isSubType(m.getType(), typeName)) r.add(m.getType());
    return r;
  }

  public void addPropertyMetaData(String typeName, String propertyName, PropertyType type) {
    EntityMetaData m = addEntityMetaData(typeName);
    synchronized (m) {
      m.properties.put(propertyName, new PropertyMetaData(propertyName, type));
    }
  }

  /** Adds one end on the source type (sourceName); targetName only names the opposite end. */
  public void addAssociationEnd(String sourceType, String targetType, AssociationType type, String sourceName,
                                AssociationEndCardinality cardinality, String targetName) {
    addEnd(sourceType, new AssociationEndMetaData(sourceName, targetType, type, cardinality, targetName));
  }

  public void addAssociation(String sourceEntityName, String targetEntityName, AssociationType type,
                             String sourceName, AssociationEndCardinality sourceCardinality,
                             boolean sourceCascadeDelete, boolean sourceClearOnDelete,
                             boolean sourceTargetCascadeDelete, boolean sourceTargetClearOnDelete,
                             String targetName, AssociationEndCardinality targetCardinality,
                             boolean targetCascadeDelete, boolean targetClearOnDelete,
                             boolean targetTargetCascadeDelete, boolean targetTargetClearOnDelete) {
    addEntityMetaData(targetEntityName);
    addEnd(sourceEntityName, new AssociationEndMetaData(sourceName, targetEntityName, type, sourceCardinality, targetName,
        sourceTargetCascadeDelete, sourceTargetClearOnDelete));
    if (targetName != null) {
      addEnd(targetEntityName, new AssociationEndMetaData(targetName, sourceEntityName, type, targetCardinality, sourceName,
          targetTargetCascadeDelete, targetTargetClearOnDelete));
    }
  }

  private void addEnd(String type, AssociationEndMetaData end) {
    EntityMetaData m = addEntityMetaData(type);
    synchronized (m) {
      m.ends.put(end.getName(), end);
    }
  }

  /** The ends (by owner type) that must be deleted or cleared when an entity of that type is deleted. */
  public Map<String, List<AssociationEndMetaData>> getEndsToTargetOnDelete(String deletedType) {
    Map<String, List<AssociationEndMetaData>> r = new LinkedHashMap<>();
    for (EntityMetaData m : types.values()) {
      synchronized (m) {
        for (AssociationEndMetaData e : m.ends.values()) {
          if ((e.getTargetCascadeDelete() || e.getTargetClearOnDelete()) && isSubType(deletedType, e.getOppositeEntityType())) {
            r.computeIfAbsent(m.getType(), t -> new ArrayList<>()).add(e);
          }
        }
      }
    }
    return r;
  }

  public boolean hasAssociation(String sourceEntityName, String targetEntityName, String sourceName) {
    EntityMetaData m = types.get(sourceEntityName);
    if (m == null) return false;
    synchronized (m) {
      AssociationEndMetaData e = m.ends.get(sourceName);
      return e != null && e.getOppositeEntityType().equals(targetEntityName);
    }
  }
}
