/*
 * Creates IssueAttachmentEvent template components for the framework, either standalone with the
 * default template name or as a named child of a parent with the given parameters.
 */
package jetbrains.youtrack.event.renderer;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueAttachmentEvent_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new IssueAttachmentEvent_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new IssueAttachmentEvent_HtmlTemplateComponent(parent, name, params);
  }
}
