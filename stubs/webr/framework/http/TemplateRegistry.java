/*
 * Stand-in for the maker's web framework (webr): the root pages by template name, filled by the
 * program at start.
 */
package webr.framework.http;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;

public final class TemplateRegistry {
  private static final Map<String, RootTemplateController> PAGES = new ConcurrentHashMap<>();

  private TemplateRegistry() {
  }

  public static void register(RootTemplateController controller) {
    PAGES.put(controller.getTemplateName(), controller);
  }

  public static RootTemplateController get(String templateName) {
    return PAGES.get(templateName);
  }
}
