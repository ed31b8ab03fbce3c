/*
 * Stand-in for the maker's web framework (webr): the container of one running web application,
 * known by its servlet context (this program runs one).
 */
package webr.framework.controller;

import java.lang.reflect.Proxy;

import javax.servlet.ServletContext;

public class BeanContainer {
  private final ServletContext context;

  public BeanContainer(String name) {
    // Only what the program reads is served: we run on a plain HTTP container, not in a servlet
    // engine, so no init parameters are set.
    this.context = (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(), new Class<?>[]{ServletContext.class}, (proxy, m, args) -> {
      switch (m.getName()) {
        case "getInitParameter": return null;
        case "equals": return proxy == args[0];
        case "hashCode": return System.identityHashCode(proxy);
        case "toString": return "ServletContext[" + name + "]";
        default: throw new UnsupportedOperationException("ServletContext." + m.getName());
      }
    });
  }

  public ServletContext getContext() {
    return context;
  }
}
