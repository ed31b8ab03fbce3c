/*
 * Stand-in for the maker's web framework (webr): the container of one running web application,
 * known by its servlet context (this program runs one).
 */
package webr.framework.controller;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;

public class BeanContainer {
  private final String name;
  private final Map<String, String> initParameters = new ConcurrentHashMap<>();
  private final Map<String, Object> attributes = new ConcurrentHashMap<>();
  private final ServletContext context;

  public BeanContainer(String name) {
    this.name = name;
    // Only the context's name, init parameters and attributes are served: we run on a plain
    // HTTP container, not in a servlet engine.
    this.context = (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(), new Class<?>[]{ServletContext.class}, (proxy, m, args) -> {
      switch (m.getName()) {
        case "getInitParameter": return initParameters.get((String) args[0]);
        case "getInitParameterNames": return Collections.enumeration(initParameters.keySet());
        case "setInitParameter": return initParameters.putIfAbsent((String) args[0], (String) args[1]) == null;
        case "getAttribute": return attributes.get((String) args[0]);
        case "getAttributeNames": return Collections.enumeration(attributes.keySet());
        case "setAttribute": if (args[1] == null) attributes.remove((String) args[0]); else attributes.put((String) args[0], args[1]); return null;
        case "removeAttribute": attributes.remove((String) args[0]); return null;
        case "getServletContextName": return name;
        case "getContextPath": return "";
        case "equals": return proxy == args[0];
        case "hashCode": return System.identityHashCode(proxy);
        case "toString": return "ServletContext[" + name + "]";
        default: throw new UnsupportedOperationException("ServletContext." + m.getName());
      }
    });
  }

  public String getName() {
    return name;
  }

  public ServletContext getContext() {
    return context;
  }
}
