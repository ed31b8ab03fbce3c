/*
 * Stand-in for the maker's web framework (webr): one part of the answer to a page action: a
 * message, a component to re-render, script to evaluate, or an address to go to.
 */
package jetbrains.mps.webr.runtime.requestProcessor;

import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CommandResponse {
  public static final String INFO = "info";
  public static final String ERROR = "error";
  public static final String REFRESH = "refresh";
  public static final String EVAL = "eval";
  public static final String REDIRECT = "redirect";

  private final String type;
  private final String text;
  private final TemplateComponent component;

  public CommandResponse(String type, String text, TemplateComponent component) {
    this.type = type;
    this.text = text;
    this.component = component;
  }

  public String getType() {
    return type;
  }

  /** The message, script or address. */
  public String getText() {
    return text;
  }

  /** The component to re-render (REFRESH). */
  public TemplateComponent getComponent() {
    return component;
  }
}
