/*
 * Defines the persistent enum EventSequenceType with the constants ONLY_IMPORTED,
 * SEQUENTIAL_IMPORTED_REAL and LAYERED, which EventMethods stores on a target to describe how its
 * real and imported events are laid out. run registers this class instance and the constant
 * container with DnqUtils under the entity type name. Display names come from each constant's
 * stored name.
 */
package jetbrains.youtrack.event.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class EventSequenceTypeImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "EventSequenceType";
  
  /**
   * getAll lists exactly the three constants; there are no referenced enums and no static setup.
   */
  public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
    public final EnumConst[] getAll() {
      return new EnumConst[]{ONLY_IMPORTED, SEQUENTIAL_IMPORTED_REAL, LAYERED};
    }

    public final EnumConst.Container[] getReferencedEnums() {
      return new EnumConst.Container[0];
    }

    public void initStaticVariables() {
    }
  };
  public static final EnumConst ONLY_IMPORTED = new EnumConst("ONLY_IMPORTED", "EventSequenceType", __CONTAINER__) {
    public final void update(final Entity entity) {
      // Each constant's update hook calls updateConstructor, which does nothing, so the constants
      // carry nothing beyond their name.
      updateConstructor(entity);
    }
  };
  public static final EnumConst SEQUENTIAL_IMPORTED_REAL = new EnumConst("SEQUENTIAL_IMPORTED_REAL", "EventSequenceType", __CONTAINER__) {
    public final void update(final Entity entity) {
      updateConstructor(entity);
    }
  };
  public static final EnumConst LAYERED = new EnumConst("LAYERED", "EventSequenceType", __CONTAINER__) {
    public final void update(final Entity entity) {
      updateConstructor(entity);
    }
  };
  /**
   * The same link name that EventMethods reads and writes for the sequence type.
   */
  public static final String ISSUE_EVENT_SEQUENCE_TYPE_LINK_NAME = "__EVENT_SEQUENCE_TYPE";


  private static final String __CLASS_SIMPLE_NAME__ih7uvu_ = "EventSequenceType";

  public EventSequenceTypeImpl() {
    super();

  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
  }

  private static void updateConstructor(final Entity entity) {
  }

  @Override
  public String getDisplayName(final Entity entity) {
    // The superclass result is discarded; the name returned is the stored "__ENUM_CONST_NAME__"
    // property.
    super.getDisplayName(entity);
    return (String) PrimitiveAssociationSemantics.get(entity, "__ENUM_CONST_NAME__", String.class, null);
  }


}
