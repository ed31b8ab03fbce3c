// Stand-in for the maker's typed-persistence runtime: a persistent enum constant, stored as an
// entity of the enum type with property __ENUM_CONST_NAME__ (created on first get()).
package jetbrains.teamsys.dnq.runtime.queries;

import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class EnumConst {
  public static final String NAME_PROPERTY = "__ENUM_CONST_NAME__";
  private static final Object lock = new Object();
  private final String name;
  private final String entityType;
  private final Container container;

  public EnumConst(String name, String entityType, Container container) {
    this.name = name;
    this.entityType = entityType;
    this.container = container;
  }

  public String getName() { return name; }

  public String getEntityType() { return entityType; }

  public Container getContainer() { return container; }

  /** Fills a newly created constant entity (overridden by the generated constants). */
  public void update(Entity entity) {}

  public Entity get() {
    TransientStoreSession s = DnqUtils.getCurrentTransientSession();
    if (s == null) throw new IllegalStateException("No transient session to read enum constant " + entityType + "." + name);
    synchronized (lock) {
      Entity e = QueryOperations.getFirst(QueryOperations.query(null, entityType, new PropertyEqual(NAME_PROPERTY, name)));
      if (e == null) {
        e = s.newEntity(entityType);
        e.setProperty(NAME_PROPERTY, name);
        update(e);
      }
      return e;
    }
  }

  public String toString() { return entityType + "." + name; }

  public interface Container {
    EnumConst[] getAll();
    Container[] getReferencedEnums();
    void initStaticVariables();
  }
}
