/*
 * Stand-in for the maker's web framework (webr): the web application container of the current
 * thread, and the containers by servlet context.
 */
package webr.framework.controller;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;

public final class WebLocalScope {
  private WebLocalScope() {
  }

  public static final Map<ServletContext, BeanContainer> CONTAINER_HOLDER = new ConcurrentHashMap<>();

  private static final BeanContainer DEFAULT = new BeanContainer("default");
  private static final ThreadLocal<BeanContainer> CURRENT = new ThreadLocal<>();

  static {
    CONTAINER_HOLDER.put(DEFAULT.getContext(), DEFAULT);
  }

  /** The container of this thread; the application's only container unless setContainer chose another. */
  public static BeanContainer getContainer() {
    BeanContainer c = CURRENT.get();
    return c != null ? c : DEFAULT;
  }

  public static void setContainer(BeanContainer container) {
    if (container == null) {
      CURRENT.remove();
    } else {
      CURRENT.set(container);
    }
  }
}
