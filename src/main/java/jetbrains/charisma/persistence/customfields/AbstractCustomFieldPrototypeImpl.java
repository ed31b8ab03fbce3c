package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.charisma.customfields.persistence.CustomFieldType;
import jetbrains.charisma.customfields.persistence.FieldTypes;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A custom field (live or removed): properties "name", "typeName" (see FieldTypes) and
 * "prototypeId", the member name of its values: issues keep a value under this name (a property
 * for simple fields, a link for the others) and events name the field by it.
 */
public class AbstractCustomFieldPrototypeImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "AbstractCustomFieldPrototype";
  public static final String ID_PREFIX = "__CUSTOM_FIELD__";

  public void run() {
    // Registers this instance as the class of the "AbstractCustomFieldPrototype" entities.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /** The prototype (live or removed) with this id, or null. */
  public static Entity findById(String id) {
    return findById(__ENTITY_TYPE__, id);
  }

  static Entity findById(String type, String id) {
    // A null id, or one without the prefix, gives null without a query.
    if (id == null || !id.startsWith(ID_PREFIX)) {
      return null;
    }
    // Only the first match is returned when several prototypes share the id.
    return QueryOperations.getFirst(QueryOperations.query(null, type, new PropertyEqual("prototypeId", id)));
  }

  /** "__CUSTOM_FIELD__" and the name with every run of other characters than letters and digits made "_". */
  static String idForName(String name) {
    // "Fix version" gives "__CUSTOM_FIELD__Fix_version", and "A & B" gives "__CUSTOM_FIELD__A_B".
    return ID_PREFIX + name.replaceAll("[^A-Za-z0-9]+", "_");
  }

  public String getId(Entity prototype) {
    // Null when the prototype has no id set.
    return (String) PrimitiveAssociationSemantics.get(prototype, "prototypeId", String.class, null);
  }

  public String getNamePresentation(Entity prototype) {
    return (String) PrimitiveAssociationSemantics.get(prototype, "name", String.class, "");
  }

  public CustomFieldType getType(Entity prototype) {
    return FieldTypes.get((String) PrimitiveAssociationSemantics.get(prototype, "typeName", String.class, null));
  }

  @Override
  public String getDisplayName(Entity prototype) {
    return getNamePresentation(prototype);
  }
}
