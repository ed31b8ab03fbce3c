/*
 * Stand-in for the maker's web framework (webr): the controller of a request to a root page: it
 * builds the page's component tree and gives the page its action parameters.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.LinkedHashMap;
import java.util.Map;

import webr.framework.textBuilder.TBuilderContext;

public abstract class TemplateActionController extends ActionController {
  private final String templateName;

  public TemplateActionController(String templateName, String windowId, ActionFactory actionFactory, boolean transactional) {
    super(windowId, actionFactory, transactional);
    this.templateName = templateName;
  }

  public String getTemplateName() {
    return templateName;
  }

  /** Names of the request parameters the page accepts. */
  protected String[] getActionParameterNames() {
    return new String[0];
  }

  /** The top of the page's tree (its layout), or null when the user may not see the page. */
  public abstract TemplateComponent createTemplateComponent(TBuilderContext builderContext);

  /** The accepted request parameters as strings (absent ones map to null); the id part of the address fills the id parameter. */
  public Map<String, Object> getActionParameters() {
    Map<String, Object> result = new LinkedHashMap<>();
    for (String name : getActionParameterNames()) {
      result.put(name, getRequestParameters().get(name));
    }
    IdParameter id = getIdParameter();
    if (id != null && id.getValue() != null) {
      result.put(id.getName(), id.getValue());
    }
    return result;
  }
}
