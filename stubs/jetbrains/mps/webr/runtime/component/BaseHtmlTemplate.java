/*
 * Stand-in for the maker's web framework (webr): answers that show a message on the page.
 */
package jetbrains.mps.webr.runtime.component;

import jetbrains.mps.webr.runtime.requestProcessor.CommandResponse;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class BaseHtmlTemplate {
  public static CommandResponse showInfoMessage(TemplateComponent component, String message) {
    return new CommandResponse(CommandResponse.INFO, message, null);
  }

  public static CommandResponse showErrorMessage(TemplateComponent component, String message) {
    return new CommandResponse(CommandResponse.ERROR, message, null);
  }
}
