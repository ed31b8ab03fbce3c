/*
 * Writes the fixed HTML frame of the administration pages and lets the nested page content render
 * inside it. renderTemplate emits the head with the title and page script, then the header, then
 * calls renderNested, then closes the content div and the document.
 */
package jetbrains.charisma.smartadmin.common;

import java.util.Map;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import webr.framework.function.HtmlStringUtil;
import webr.framework.http.PageScript;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The layout of the administration pages: an HTML document titled by the page's "title", with an
 * "Administration" header above the page.
 */
public class SmartAdmin_LayoutComponent extends LayoutComponent {
  public SmartAdmin_LayoutComponent(TemplateActionController templateActionController, Map<String, Object> templateParameters) {
    super(templateActionController, "SmartAdmin", templateParameters);
  }

  @Override
  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    builderContext.append("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\"/>\n<title>");
    builderContext.append(HtmlStringUtil.html(templateParameters.get("title")));
    builderContext.append("</title>\n");
    // The script tag depends on the controller given to the constructor and is placed inside the
    // head.
    builderContext.append(PageScript.scriptTag(templateActionController));
    builderContext.append("</head>\n<body class=\"smart-admin\">\n<div class=\"admin-header\">Administration</div>\n<div id=\"webr-messages\"></div>\n<div class=\"admin-content\">\n");
    // Nested content renders here, inside the open admin-content div. Moving the call would put
    // the page outside that div.
    renderNested(builderContext);
    builderContext.append("</div>\n</body>\n</html>\n");
  }
}
