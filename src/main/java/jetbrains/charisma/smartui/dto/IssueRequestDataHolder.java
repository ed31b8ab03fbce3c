package jetbrains.charisma.smartui.dto;

import jetbrains.exodus.entitystore.Entity;

import java.util.HashMap;
import java.util.Map;

/** Data cached for the duration of one request (of the current thread), while one is open. */
public class IssueRequestDataHolder {
  private static final ThreadLocal<IssueRequestDataHolder> CURRENT = new ThreadLocal<IssueRequestDataHolder>();
  private final Map<String, Entity> projectCustomFields = new HashMap<String, Entity>();

  /** The current request's holder, or null outside a request. */
  public static IssueRequestDataHolder get() {
    return CURRENT.get();
  }

  /** Opens a holder for the current thread's request. */
  public static IssueRequestDataHolder open() {
    IssueRequestDataHolder holder = new IssueRequestDataHolder();
    CURRENT.set(holder);
    return holder;
  }

  public static void close() {
    CURRENT.remove();
  }

  private static String key(Entity project, String fieldName) {
    return project.toIdString() + "/" + fieldName;
  }

  public boolean hasProjectCustomField(Entity project, String fieldName) {
    return projectCustomFields.containsKey(key(project, fieldName));
  }

  public Entity getProjectCustomField(Entity project, String fieldName) {
    return projectCustomFields.get(key(project, fieldName));
  }

  public void setProjectCustomField(Entity project, String fieldName, Entity field) {
    projectCustomFields.put(key(project, fieldName), field);
  }
}
