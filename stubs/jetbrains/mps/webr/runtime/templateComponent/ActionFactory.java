/*
 * Stand-in for the maker's web framework (webr): makes the controller of one request to a page.
 */
package jetbrains.mps.webr.runtime.templateComponent;

public interface ActionFactory {
  ActionController createAction(String idParameterValue, String windowId);
}
