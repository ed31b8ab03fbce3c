/*
 * Stand-in for the maker's web framework (webr): helpers of the generated element markup.
 */
package jetbrains.mps.webr.htmlComponent.runtime;

import jetbrains.mps.webr.runtime.templateComponent.Widget;
import webr.framework.controller.ActionContext;
import webr.framework.textBuilder.TBuilderContext;

public final class HtmlComponentUtil {
  private HtmlComponentUtil() {
  }

  /** Element attributes carrying template parameters; this stand-in's script needs none, so nothing is written. */
  public static void addTemplateParamAttributes(TBuilderContext builderContext) {
  }

  /** The element that sent the action being handled, or null outside an action. */
  public static Widget getSource() {
    ActionContext action = ActionContext.current();
    return action == null ? null : new Widget(action.getSourceId());
  }
}
