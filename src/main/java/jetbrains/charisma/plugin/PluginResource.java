package jetbrains.charisma.plugin;

/**
 * A bean that serves one sub-resource of an item (e.g. of an issue) at a relative path.
 * jetbrains.charisma.rest.IssuePluginsResource serves the issue plugins.
 */
public interface PluginResource<T> {
  /**
   * The path segment under the item, e.g. "activities".
   */
  String getPath();

  /**
   * The JAX-RS sub-resource (or value) for the item.
   */
  Object invoke(T item);
}
