package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/** A live custom field. */
public class CustomFieldPrototypeImpl extends AbstractCustomFieldPrototypeImpl {
  private static String __ENTITY_TYPE__ = "CustomFieldPrototype";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public static Entity findById(String id) {
    return findById(__ENTITY_TYPE__, id);
  }

  public static Entity findByName(String name) {
    return QueryOperations.getFirst(QueryOperations.query(null, __ENTITY_TYPE__, new PropertyEqual("name", name)));
  }

  /** The custom field of that name and type, created when missing. */
  public static Entity findOrCreate(String name, String typeName) {
    Entity prototype = findByName(name);
    if (prototype == null) {
      CustomFieldPrototypeImpl impl = (CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__);
      prototype = impl._constructor(__ENTITY_TYPE__);
      PrimitiveAssociationSemantics.set(prototype, "name", name);
      PrimitiveAssociationSemantics.set(prototype, "typeName", typeName);
      PrimitiveAssociationSemantics.set(prototype, "prototypeId", idForName(name));
    }
    return prototype;
  }

  /** The project's field of the prototype of that name, or null. */
  public static Entity findProjectCustomField(Entity project, String name) {
    Entity prototype = findByName(name);
    if (prototype == null) {
      return null;
    }
    for (Entity field : QueryOperations.query(null, "ProjectCustomField", new LinkEqual("prototype", prototype))) {
      if (AssociationSemantics.getToOne(field, "project") != null && AssociationSemantics.getToOne(field, "project").equals(project)) {
        return field;
      }
    }
    return null;
  }
}
