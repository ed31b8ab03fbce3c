package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.charisma.customfields.persistence.CustomFieldType;
import jetbrains.charisma.customfields.persistence.FieldTypes;
import jetbrains.charisma.customfields.persistence.UserFieldType;
import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.metadata.AssociationEndCardinality;
import jetbrains.exodus.query.metadata.AssociationType;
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
    // The end of a field whose values are entities is known to the model (a rollback of its events reads the cardinality).
    CustomFieldType type = FieldTypes.get((String) prototype.getProperty("typeName"));
    if (!(type instanceof SimpleCustomFieldType)) {
      DnqUtils.getModelMetaData().addAssociationEnd("Issue", type instanceof UserFieldType ? "User" : "Field", AssociationType.Directed,
          (String) prototype.getProperty("prototypeId"), type.isMultiValue() ? AssociationEndCardinality._0_n : AssociationEndCardinality._0_1, null);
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
