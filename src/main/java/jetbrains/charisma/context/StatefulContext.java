package jetbrains.charisma.context;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import jetbrains.exodus.entitystore.Entity;

/** What one request collected for the live-update clients: data and messages, by entity (issue). */
public class StatefulContext {
  /**
   * Insertion order is kept, so entities are published in the order the request first added them.
   * Callers fill both maps directly.
   */
  private final Map<Entity, List<ContextData>> data = new LinkedHashMap<Entity, List<ContextData>>();
  private final Map<Entity, List<String>> messages = new LinkedHashMap<Entity, List<String>>();

  public Map<Entity, List<ContextData>> getData() {
    return data;
  }

  public Map<Entity, List<String>> getMessages() {
    return messages;
  }
}
