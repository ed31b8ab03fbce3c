/*
 * Lets the template runtime create verbose event list components. The no-argument form uses the
 * default template name; the other form builds a named child of a parent with the given
 * parameters.
 */
package jetbrains.youtrack.event.audit;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class VerboseEventList_HtmlTemplateFactory implements ITemplateFactory {
  public VerboseEventList_HtmlTemplateFactory() {
  }
  
  public TemplateComponent create() {
    return new VerboseEventList_HtmlTemplateComponent();
  }
  
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new VerboseEventList_HtmlTemplateComponent(parent, name, params);
  }
}
