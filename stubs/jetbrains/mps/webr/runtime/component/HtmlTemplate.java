/*
 * Stand-in for the maker's web framework (webr): the answer that re-renders a component in the page.
 */
package jetbrains.mps.webr.runtime.component;

import jetbrains.mps.webr.runtime.requestProcessor.CommandResponse;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class HtmlTemplate extends BaseHtmlTemplate {
  /** The component is rendered anew when the action's answer is made (after its handler has finished). */
  public static CommandResponse refresh(TemplateComponent component) {
    return new CommandResponse(CommandResponse.REFRESH, null, component);
  }
}
