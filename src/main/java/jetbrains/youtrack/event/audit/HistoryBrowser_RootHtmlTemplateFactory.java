/*
 * Factory that creates HistoryBrowser page components, either with default settings or under a
 * given parent, name and parameter map.
 */
package jetbrains.youtrack.event.audit;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class HistoryBrowser_RootHtmlTemplateFactory implements ITemplateFactory {
  public HistoryBrowser_RootHtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new HistoryBrowser_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new HistoryBrowser_RootHtmlTemplateComponent(parent, name, params);
  }

}
