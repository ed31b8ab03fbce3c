package jetbrains.charisma.smartui.dto;

import jetbrains.exodus.entitystore.Entity;

import java.util.HashMap;
import java.util.Map;

/** Data cached for the duration of one request. */
public class IssueRequestDataHolder {
  private final Map<String, Entity> projectCustomFields = new HashMap<String, Entity>();

  /** The current request's holder: this program opens none, so always null. */
  public static IssueRequestDataHolder get() {
    return null;
  }

  private static String key(Entity project, String fieldName) {
    // The project's id string and the field name joined by "/".
    return project.toIdString() + "/" + fieldName;
  }

  /**
   * True even for a field stored as null, which getProjectCustomField cannot tell from absent.
   */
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
