/*
 * Lets the template runtime create time interval picker components. The no-argument form uses the
 * default template name; the other form builds a named child of a parent with the given
 * parameters.
 */
package jetbrains.youtrack.event.audit;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class TimeIntervalPicker_HtmlTemplateFactory implements ITemplateFactory {
  public TimeIntervalPicker_HtmlTemplateFactory() {
  }
  
  public TemplateComponent create() {
    return new TimeIntervalPicker_HtmlTemplateComponent();
  }
  
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new TimeIntervalPicker_HtmlTemplateComponent(parent, name, params);
  }
}
