// Stand-in for the maker's typed-persistence runtime: registry of persistent classes (by entity
// type), enum containers, the model metadata, and the process's transient store and session.
// The type hierarchy follows the Java class hierarchy of the registered persistent classes.
package jetbrains.teamsys.dnq.runtime.util;

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl;
import com.jetbrains.teamsys.dnq.database.TransientSessionImpl;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.StoreTransaction;
import jetbrains.exodus.query.TypeCheck;
import jetbrains.exodus.query.metadata.ModelMetaDataImpl;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DnqUtils {
  private static final Map<String, Object> classInstances = new ConcurrentHashMap<>();
  private static final Map<Class<?>, String> typeByClass = new ConcurrentHashMap<>();
  private static final Map<String, EnumConst.Container> enumContainers = new ConcurrentHashMap<>();
  private static final ModelMetaDataImpl modelMetaData = new ModelMetaDataImpl();
  private static volatile TransientEntityStoreImpl store;

  static {
    TypeCheck.setModel(modelMetaData);
  }

  private DnqUtils() {}

  public static ModelMetaDataImpl getModelMetaData() { return modelMetaData; }

  public static void setTransientStore(TransientEntityStoreImpl s) { store = s; }

  public static TransientEntityStoreImpl getTransientStore() { return store; }

  /** The current thread's transient session, or null. */
  public static TransientSessionImpl getCurrentTransientSession() {
    return store == null ? null : store.getThreadSession();
  }

  /** The persistent transaction under the current thread's transient session, or null. */
  public static StoreTransaction getCurrentPersistentSession() {
    TransientStoreSession s = getCurrentTransientSession();
    return s == null ? null : s.getPersistentTransaction();
  }

  /** Registers the persistent class of an entity type and recomputes super types. */
  public static synchronized void setPersistentClassInstance(String entityType, Object instance) {
    classInstances.put(entityType, instance);
    typeByClass.put(instance.getClass(), entityType);
    modelMetaData.addEntityMetaData(entityType);
    for (Map.Entry<String, Object> e : classInstances.entrySet()) {
      String superType = null;
      for (Class<?> c = e.getValue().getClass().getSuperclass(); c != null && superType == null; c = c.getSuperclass()) {
        superType = typeByClass.get(c);
      }
      modelMetaData.setSuperType(e.getKey(), superType);
    }
  }

  public static void setPersistentEnumContainer(String entityType, EnumConst.Container container) {
    enumContainers.put(entityType, container);
    modelMetaData.addEntityMetaData(entityType);
  }

  /** Creates the entities of all registered enum constants that do not exist yet (needs a session). */
  public static void createEnumConstants() {
    for (EnumConst.Container c : new ArrayList<>(enumContainers.values())) {
      for (EnumConst e : c.getAll()) e.get();
    }
  }

  public static Object getPersistentClassInstanceByClass(Class<?> clazz) {
    String type = typeByClass.get(clazz);
    return type == null ? null : classInstances.get(type);
  }

  /**
   * The persistent class of the entity's own type when it is a subclass of the one registered
   * for entityType (so overriding methods apply); otherwise the one registered for entityType.
   */
  @SuppressWarnings("unchecked")
  public static <T> T getPersistentClassInstance(Entity entity, String entityType) {
    Object declared = classInstances.get(entityType);
    if (entity != null) {
      Object own = classInstances.get(entity.getType());
      if (own != null && (declared == null || declared.getClass().isInstance(own))) return (T) own;
    }
    if (declared == null) throw new IllegalStateException("No persistent class registered for " + entityType);
    return (T) declared;
  }

  public static Object getPersistentClassInstanceByType(String entityType) { return classInstances.get(entityType); }

  @SuppressWarnings("unchecked")
  public static <T> T cast(Entity entity, String entityType) { return (T) entity; }

  public static boolean _instanceOf(Entity entity, String entityType) {
    return entity != null && modelMetaData.isSubType(entity.getType(), entityType);
  }
}
