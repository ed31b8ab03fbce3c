/*
 * Stand-in for the maker's web framework (webr): told the address a user was refused, so that
 * signing in could lead back to it (bean "securityNavigator"). This program has no sign-in page,
 * so nothing is kept.
 */
package jetbrains.mps.webr.userManagement.runtime;

public class SecurityNavigator {
  public void saveRequestedUrl(String url) {
  }
}
