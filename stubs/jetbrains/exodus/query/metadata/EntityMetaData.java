// Stand-in for the maker's entity store metadata: one entity type (super type, association ends,
// properties; lookups include the super types).
package jetbrains.exodus.query.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A concrete class in this stub, built by the model from a type name; in Xodus, EntityMetaData is
 * an interface, implemented by EntityMetaDataImpl.
 */
public class EntityMetaData {
  private final ModelMetaDataImpl model;
  private final String type;
  private volatile String superType;
  final Map<String, AssociationEndMetaData> ends = new LinkedHashMap<>();
  final Map<String, PropertyMetaData> properties = new LinkedHashMap<>();

  EntityMetaData(ModelMetaDataImpl model, String type) {
    this.model = model;
    this.type = type;
  }

  public String getType() { return type; }

  public String getSuperType() { return superType; }

  void setSuperType(String superType) { this.superType = superType; }

  public List<String> getAllSuperTypes() {
    List<String> r = new ArrayList<>();
    for (String s = superType; s != null && !r.contains(s); ) {
      r.add(s);
      EntityMetaData m = model.getEntityMetaData(s);
      s = m == null ? null : m.getSuperType();
    }
    return r;
  }

  public synchronized AssociationEndMetaData getAssociationEndMetaData(String name) {
    AssociationEndMetaData r = ends.get(name);
    if (r == null && superType != null) {
      EntityMetaData s = model.getEntityMetaData(superType);
      if (s != null && s != this) return s.getAssociationEndMetaData(name);
    }
    return r;
  }

  public synchronized PropertyMetaData getPropertyMetaData(String name) {
    PropertyMetaData r = properties.get(name);
    if (r == null && superType != null) {
      EntityMetaData s = model.getEntityMetaData(superType);
      if (s != null && s != this) return s.getPropertyMetaData(name);
    }
    return r;
  }

  public String toString() { return "EntityMetaData(" + type + (superType == null ? "" : " : " + superType) + ")"; }
}
