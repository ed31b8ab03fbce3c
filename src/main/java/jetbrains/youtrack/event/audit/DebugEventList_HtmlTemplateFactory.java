/*
 * Builds DebugEventList_HtmlTemplateComponent instances, either bare with the default template
 * name or attached to a given parent with a given name and parameters.
 */
package jetbrains.youtrack.event.audit;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

@SuppressWarnings("UnusedDeclaration")
public class DebugEventList_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new DebugEventList_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new DebugEventList_HtmlTemplateComponent(parent, name, params);
  }
}
