/*
 * Renders a tag as a plain span holding its name. Only the "tag" parameter is read, so the other
 * accepted parameters change nothing. The two constructors pass the controller and parent through
 * to TemplateComponent; there is no constructor taking only parameters.
 */
package jetbrains.charisma.smartui.panel.tags;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import java.util.Map;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * A tag of an issue (parameter "tag"), shown as its name. Parameters "plain", "issue" and
 * "folder" are accepted; every tag is shown plain (no actions).
 */
public class IssueTag_HtmlTemplateComponent extends TemplateComponent {
  public IssueTag_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueTag_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    Entity tag = (Entity) templateParameters.get("tag");
    // An unset name reads as an empty string, which gives an empty span.
    builderContext.append("<span class=\"issue-tag\">" + HtmlStringUtil.html(PrimitiveAssociationSemantics.get(tag, "name", String.class, "")) + "</span>");
  }
}
