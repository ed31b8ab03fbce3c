/*
 * Stand-in for the maker's web framework (webr): an element of a template, known by its widget
 * id (the element's "cn" attribute), and the way handlers add answers.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import jetbrains.mps.webr.runtime.requestProcessor.CommandResponse;

public class Widget {
  private final String widgetId;

  public Widget(String widgetId) {
    this.widgetId = widgetId;
  }

  public String getWidgetId() {
    return widgetId;
  }

  /** The name under which a handler for this element's event ("click", "enter", "change", "Load") is registered. */
  public String getEventName(String event) {
    return widgetId + ":" + event;
  }

  public static String getWidgetId(Widget widget) {
    return widget == null ? null : widget.getWidgetId();
  }

  public static void addCommandResponseSafe(TemplateComponent component, CommandResponse response) {
    if (component != null && response != null) {
      component.addCommandResponse(response);
    }
  }
}
