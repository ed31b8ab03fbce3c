/*
 * Stand-in for the maker's bean locator: the base class of beans that do their setup in
 * onAfterInit, once the whole context is up. initAll runs that setup for every such bean, once,
 * each after the adapter beans that it names in getDependeeNames.
 */
package jetbrains.springframework.configuration.runtime;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.springframework.context.ApplicationContext;

public class ServiceLocatorAdapter {
  private boolean initialized;

  /** Setup that needs the other beans; runs once, from initAll. */
  public void onAfterInit() {
  }

  /** Names of the beans whose onAfterInit must run before this one's. */
  public List<String> getDependeeNames() {
    return Collections.emptyList();
  }

  /**
   * Calls onAfterInit of every ServiceLocatorAdapter bean of the context that has not run yet,
   * dependees first (names of beans that are not adapters are ignored). A cycle fails.
   */
  public static synchronized void initAll(ApplicationContext context) {
    Map<String, ServiceLocatorAdapter> adapters = context.getBeansOfType(ServiceLocatorAdapter.class);
    Set<String> visiting = new HashSet<String>();
    for (String name : adapters.keySet()) {
      init(name, adapters, visiting);
    }
  }

  private static void init(String name, Map<String, ServiceLocatorAdapter> adapters, Set<String> visiting) {
    ServiceLocatorAdapter adapter = adapters.get(name);
    if (adapter == null || adapter.initialized) {
      return;
    }
    if (!visiting.add(name)) {
      throw new IllegalStateException("ServiceLocatorAdapter: dependee cycle through bean " + name);
    }
    List<String> dependees = adapter.getDependeeNames();
    if (dependees != null) {
      for (String dependee : dependees) {
        init(dependee, adapters, visiting);
      }
    }
    visiting.remove(name);
    adapter.initialized = true;
    adapter.onAfterInit();
  }
}
