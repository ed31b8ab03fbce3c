package jetbrains.charisma.rest;

import java.util.Collections;
import java.util.List;
import jetbrains.charisma.plugin.PluginResource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The PluginResource beans of the application, found by their path.
 */
@Component("issuePlugins")
public class IssuePlugins {
  /**
   * With no PluginResource beans the default empty list stays, so find returns null instead of
   * startup failing.
   */
  @Autowired(required = false)
  private List<PluginResource<?>> plugins = Collections.emptyList();

  /**
   * The plugin serving this path, or null.
   */
  public PluginResource<?> find(String path) {
    for (PluginResource<?> plugin : plugins) {
      // The first plugin with an exactly equal path wins; the comparison is case-sensitive.
      if (plugin.getPath().equals(path)) {
        return plugin;
      }
    }
    return null;
  }
}
