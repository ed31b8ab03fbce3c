/*
 * Stand-in for the maker's web framework (webr): remembers the address a user was refused, so
 * that signing in can lead back to it (bean "securityNavigator").
 */
package jetbrains.mps.webr.userManagement.runtime;

public class SecurityNavigator {
  private static final ThreadLocal<String> REQUESTED = new ThreadLocal<>();

  /** Kept for the request being served on this thread. */
  public void saveRequestedUrl(String url) {
    REQUESTED.set(url);
  }

  /** The address saved while serving this thread's request, or null. */
  public String getRequestedUrl() {
    return REQUESTED.get();
  }

  public void clear() {
    REQUESTED.remove();
  }
}
