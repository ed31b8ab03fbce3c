/*
 * Stand-in for the maker's web framework (webr): reading the values posted with a page action.
 */
package webr.framework.controller;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;

public final class ControllerOperations {
  private ControllerOperations() {
  }

  /** A parameter of the current action ("__param__x", "prefix", "skip", ...) converted to type; null if absent. */
  @SuppressWarnings("unchecked")
  public static <T> T getEventParameter(String name, Class<?> type) {
    ActionContext action = ActionContext.current();
    return action == null ? null : (T) new TypeConvertManager().fromString(action.getParameter(name), type.getName());
  }

  /** The value posted for the input (or combobox) whose widget id is given, converted to type; null if absent. */
  public static <T> T getLabeledInputValue(String widgetId, Class<?> type) {
    return getEventParameter(widgetId, type);
  }
}
