/*
 * Builds and searches bundles of enumerated values. The constructor creates the bundle and then
 * one Field element for each given name through addElement, which links both ends. findElement
 * scans the bundle's children by name.
 */
package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/** A set of values of enumerated fields: property "name", to-many link "children" (Field elements). */
public class BundleImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "Bundle";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public static Entity constructor(String name, String... values) {
    // Construction goes through the class instance looked up for "Bundle", the one that run()
    // stores.
    Entity bundle = ((BundleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
    PrimitiveAssociationSemantics.set(bundle, "name", name);
    for (String value : values) {
      addElement(bundle, value);
    }
    return bundle;
  }

  public static Entity addElement(Entity bundle, String name) {
    Entity element = FieldImpl.constructor(name);
    // Both directions are set: the element points back to its bundle and the bundle lists it under
    // "children", which is where findElement looks.
    DirectedAssociationSemantics.setToOne(element, "bundle", bundle);
    DirectedAssociationSemantics.createToMany(bundle, "children", element);
    return element;
  }

  public static Entity findElement(Entity bundle, String name) {
    for (Entity element : AssociationSemantics.getToMany(bundle, "children")) {
      // The name must not be null. Elements without a name never match. When names repeat, the
      // first child found is returned.
      if (name.equals(PrimitiveAssociationSemantics.get(element, "name", String.class, null))) {
        return element;
      }
    }
    return null;
  }
}
