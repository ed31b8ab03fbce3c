/*
 * Stand-in for the maker's web framework (webr): the layout around a root page. By default it
 * writes the whole HTML document: the "title" parameter, the page script (see PageScript) and the
 * nested root component.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.Map;

import webr.framework.function.HtmlStringUtil;
import webr.framework.http.PageScript;
import webr.framework.textBuilder.TBuilderContext;

public class LayoutComponent extends TemplateComponent {
  private TemplateComponent nested;

  public LayoutComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public TemplateComponent getNestedTemplateComponent() {
    return nested;
  }

  public void setNestedTemplateComponent(TemplateComponent nested) {
    this.nested = nested;
    addChildTemplateComponent(nested.getTemplateName(), nested);
  }

  /** Renders the nested root component in place. */
  protected void renderNested(TBuilderContext builderContext) {
    if (nested != null) {
      addChildTemplateComponent(nested.getTemplateName(), nested);
      buildTemplateComponent(nested, builderContext);
    }
  }

  @Override
  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    Object title = templateParameters.get("title");
    builderContext.append("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\"/>\n<title>");
    builderContext.append(HtmlStringUtil.html(title));
    builderContext.append("</title>\n");
    builderContext.append(PageScript.scriptTag(templateActionController));
    builderContext.append("</head>\n<body>\n<div id=\"webr-messages\"></div>\n");
    renderNested(builderContext);
    builderContext.append("</body>\n</html>\n");
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    if (nested != null) {
      addChildTemplateComponent(nested.getTemplateName(), nested);
      buildComponentTree(nested, builderContext);
    }
  }
}
