// Stand-in for the maker's query engine: type checks against the model's type hierarchy.
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.metadata.ModelMetaData;

public final class TypeCheck {
  private static volatile ModelMetaData model;

  private TypeCheck() {}

  public static void setModel(ModelMetaData m) { model = m; }

  public static boolean isInstance(Entity e, String type) {
    if (type == null) return true;
    ModelMetaData m = model;
    return m == null ? e.getType().equals(type) : m.isSubType(e.getType(), type);
  }
}
