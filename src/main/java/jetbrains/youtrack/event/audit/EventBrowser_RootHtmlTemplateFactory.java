/*
 * Factory that creates EventBrowser page components, either with default settings or under a given
 * parent, name and parameter map.
 */
package jetbrains.youtrack.event.audit;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class EventBrowser_RootHtmlTemplateFactory implements ITemplateFactory {
  public EventBrowser_RootHtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new EventBrowser_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new EventBrowser_RootHtmlTemplateComponent(parent, name, params);
  }

}
