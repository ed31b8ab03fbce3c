/*
 * Stand-in for the maker's bean locator: looks beans up by name in the program's running Spring
 * ApplicationContext, which the program's start registers with setApplicationContext.
 */
package jetbrains.springframework.configuration.runtime;

import org.springframework.context.ApplicationContext;

public final class ServiceLocator {
  private static volatile ApplicationContext context;

  private ServiceLocator() {
  }

  public static void setApplicationContext(ApplicationContext applicationContext) {
    context = applicationContext;
  }

  /** The bean of that name; fails if there is none or no context has been set. */
  @SuppressWarnings("unchecked")
  public static <T> T getBean(String name) {
    ApplicationContext ctx = context;
    if (ctx == null) {
      throw new IllegalStateException("ServiceLocator: no application context set, bean " + name);
    }
    return (T) ctx.getBean(name);
  }
}
