/*
 * Stand-in for the maker's web framework (webr): access to the HTTP request being served on this
 * thread (set by the web stand-in's Jersey resource and request listener).
 */
package webr.framework.controller;

public final class BaseApplication {
  private static final ThreadLocal<WebRequest> REQUEST = new ThreadLocal<>();

  private BaseApplication() {
  }

  /** The current request, or null outside a request. */
  public static WebRequest getRequest() {
    return REQUEST.get();
  }

  public static void setRequest(WebRequest request) {
    if (request == null) {
      REQUEST.remove();
    } else {
      REQUEST.set(request);
    }
  }
}
