/*
 * Stand-in for the maker's web framework (webr): the controller of a request to a page: its
 * window, its id parameter and the request's parameters.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.Collections;
import java.util.Map;

public abstract class ActionController {
  private final String windowId;
  private final boolean transactional;
  private IdParameter idParameter;
  private Map<String, String> requestParameters = Collections.emptyMap();

  protected ActionController(String windowId, ActionFactory actionFactory, boolean transactional) {
    this.windowId = windowId;
    this.transactional = transactional;
  }

  public String getWindowId() {
    return windowId;
  }

  /** Whether the page's requests run in a transaction of the store. */
  public boolean isTransactional() {
    return transactional;
  }

  public IdParameter getIdParameter() {
    return idParameter;
  }

  public void setIdParameter(IdParameter idParameter) {
    this.idParameter = idParameter;
  }

  /** The request's query parameters (first value of each). */
  public Map<String, String> getRequestParameters() {
    return requestParameters;
  }

  public void setRequestParameters(Map<String, String> requestParameters) {
    this.requestParameters = requestParameters;
  }
}
