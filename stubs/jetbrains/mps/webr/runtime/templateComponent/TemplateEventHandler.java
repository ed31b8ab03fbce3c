/*
 * Stand-in for the maker's web framework (webr): a handler of one action of a component, either
 * a closure or an override of handle().
 */
package jetbrains.mps.webr.runtime.templateComponent;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public class TemplateEventHandler {
  private final String eventName;
  private final _FunctionTypes._void_P0_E0 body;

  public TemplateEventHandler(String eventName, _FunctionTypes._void_P0_E0 body) {
    this.eventName = eventName;
    this.body = body;
  }

  public TemplateEventHandler(String eventName) {
    this(eventName, null);
  }

  public String getEventName() {
    return eventName;
  }

  public void handle() {
    if (body != null) {
      body.invoke();
    }
  }
}
