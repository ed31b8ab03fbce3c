package jetbrains.gap.resource;

/**
 * Base of the REST layer's resource objects. Every resource object carries an id, which its JSON
 * form includes; subclasses say where the id comes from, either by overriding getId (with a
 * narrower type) or by declaring their own Kotlin property "id" (which the declared type Object
 * leaves possible: its getter then has another JVM signature).
 */
public class Entity {
  public Entity() {
  }

  public Object getId() {
    // Null for resources that neither override this nor declare their own id.
    return null;
  }
}
