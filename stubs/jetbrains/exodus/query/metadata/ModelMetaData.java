// Stand-in for the maker's entity store metadata: the model (entity types, associations, properties).
package jetbrains.exodus.query.metadata;

import java.util.Set;

public interface ModelMetaData {
  /** Metadata of a known entity type, or null. */
  EntityMetaData getEntityMetaData(String typeName);
  /** The type and all its (transitive) subtypes. */
  Set<String> getTypeWithSubTypes(String typeName);
  boolean isSubType(String typeName, String superTypeName);
}
