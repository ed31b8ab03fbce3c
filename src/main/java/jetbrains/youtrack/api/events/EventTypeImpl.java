package jetbrains.youtrack.api.events;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The persistent enum "EventType": the kind of change a stored event records. Each constant is an
 * entity of the store; get() gives it.
 */
public class EventTypeImpl extends BasePersistentClassImpl {
  private static final String __ENTITY_TYPE__ = "EventType";

  /**
   * Declared before the constants on purpose: constant() hands it to each EnumConst during static
   * init, and declared later it would still be null.
   */
  public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
    public final EnumConst[] getAll() {
      // Every constant must be listed here too, or the container does not know it.
      return new EnumConst[]{ADD, REMOVE, MODIFY, MODIFY_PROPERTY, MODIFY_LINK, MODIFY_STUB};
    }

    public final EnumConst.Container[] getReferencedEnums() {
      return new EnumConst.Container[0];
    }

    public void initStaticVariables() {
    }
  };

  /** An entity was created. */
  public static final EnumConst ADD = constant("ADD");
  /** An entity was deleted. */
  public static final EnumConst REMOVE = constant("REMOVE");
  /** Some change of a member (property or link). */
  public static final EnumConst MODIFY = constant("MODIFY");
  public static final EnumConst MODIFY_PROPERTY = constant("MODIFY_PROPERTY");
  public static final EnumConst MODIFY_LINK = constant("MODIFY_LINK");
  /** A change of a member recorded without its values (an imported stub). */
  public static final EnumConst MODIFY_STUB = constant("MODIFY_STUB");

  private static EnumConst constant(String name) {
    return new EnumConst(name, __ENTITY_TYPE__, __CONTAINER__) {
      // Constants carry nothing but their name, so updating one writes nothing.
      public final void update(final Entity entity) {
      }
    };
  }

  public EventTypeImpl() {
    super();
  }

  /** Registers the class and its constants under "EventType". */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
  }

  @Override
  public String getDisplayName(final Entity entity) {
    // The stored constant name; null when the entity has no such property.
    return (String) PrimitiveAssociationSemantics.get(entity, "__ENUM_CONST_NAME__", String.class, null);
  }
}
