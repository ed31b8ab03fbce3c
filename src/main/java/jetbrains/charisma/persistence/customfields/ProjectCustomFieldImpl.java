package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.charisma.customfields.persistence.CustomFieldType;
import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.security.Operation;

/**
 * A custom field as used in one project: links "prototype", "project", "bundle" (the values to
 * choose from, for enumerated and user fields); property "nullValueText" (shown for no value).
 */
public class ProjectCustomFieldImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "ProjectCustomField";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Adds the field to the project (link "fields"); the entity type follows the field type:
   * "BundleProjectCustomField" for enumerations, "UserProjectCustomField" for users, else
   * "ProjectCustomField".
   */
  public static Entity constructor(Entity project, Entity prototype, Entity bundle) {
    // The prototype's type picks the entity type, and with it the registered class used below.
    String entityType = typeOf(prototype).getFieldEntityType();
    // The cast holds for the bundle and user types too, since both their classes extend this one.
    ProjectCustomFieldImpl impl = (ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(null, entityType);
    Entity field = impl._constructor(entityType);
    DirectedAssociationSemantics.setToOne(field, "prototype", prototype);
    DirectedAssociationSemantics.setToOne(field, "project", project);
    DirectedAssociationSemantics.setToOne(field, "bundle", bundle);
    // Also links the field from the project's side, so the project lists it.
    DirectedAssociationSemantics.createToMany(project, "fields", field);
    return field;
  }

  private static CustomFieldType typeOf(Entity prototype) {
    // getType is declared on the prototype base class, so this works for live and removed
    // prototypes.
    return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype);
  }

  private CustomFieldType getType(Entity field) {
    return typeOf(AssociationSemantics.getToOne(field, "prototype"));
  }

  public boolean isSimple(Entity field) {
    return getType(field) instanceof SimpleCustomFieldType;
  }

  public boolean isMultivalue(Entity field) {
    return getType(field).isMultiValue();
  }

  /** The value named by the text: a parsed value for simple fields, the bundle's element of that name for the others. */
  public Object createValueFromString(String value, Entity field) {
    // Parsing is left to the field type.
    return getType(field).fromString(value, field);
  }

  /** Readable by the current user when they may read the project. */
  public boolean isReadAccessible(Entity field) {
    Entity project = AssociationSemantics.getToOne(field, "project");
    // A temporary principal set on the thread is the user checked, before the signed-in one.
    Entity user = ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
    // A field without a project is never readable.
    return project != null && ((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).isFolderAccessible(Operation.READ, user, project);
  }
}
