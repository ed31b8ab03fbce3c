/*
 * Stand-in for the maker's web framework (webr): a root page, known by its template name, that
 * makes a controller for each request to it.
 */
package jetbrains.mps.webr.runtime.templateComponent;

public abstract class RootTemplateController implements ActionFactory {
  private final String templateName;

  public RootTemplateController(String templateName) {
    this.templateName = templateName;
  }

  public String getTemplateName() {
    return templateName;
  }

  public abstract ActionController createAction(String idParameterValue, String windowId);
}
