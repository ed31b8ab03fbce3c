/*
 * Creates value elements of enumerated fields with a name and shows that name as their display
 * name. BundleImpl.addElement creates them and sets their bundle link.
 */
package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/** A value of an enumerated field: property "name", link "bundle". */
public class FieldImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "Field";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public static Entity constructor(String name) {
    Entity element = ((FieldImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
    // Only the name is set; the bundle link is left to the caller.
    PrimitiveAssociationSemantics.set(element, "name", name);
    return element;
  }

  @Override
  public String getDisplayName(Entity element) {
    // An element without a name shows as an empty string.
    return (String) PrimitiveAssociationSemantics.get(element, "name", String.class, "");
  }
}
