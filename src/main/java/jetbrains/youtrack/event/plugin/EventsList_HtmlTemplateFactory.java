/*
 * Builds new EventsList_HtmlTemplateComponent instances for the template runtime through the
 * ITemplateFactory interface, one per call.
 */
package jetbrains.youtrack.event.plugin;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class EventsList_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new jetbrains.youtrack.event.plugin.EventsList_HtmlTemplateComponent();
  }

  /**
   * Passes the parent component, component name and parameter map straight to the component's
   * constructor.
   */
  public TemplateComponent create(TemplateComponent parentComp, String compName, Map<String, Object> params) {
    return new jetbrains.youtrack.event.plugin.EventsList_HtmlTemplateComponent(parentComp, compName, params);
  }
}
