/*
 * Stand-in for the maker's web framework (webr): template output collected into a string.
 */
package jetbrains.mps.webr.runtime.util;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import webr.framework.textBuilder.TBuilderContext;

public final class ContentBuilder {
  private ContentBuilder() {
  }

  /** pretty: whether indentation and new lines are written. */
  public static String toString(_FunctionTypes._void_P1_E0<TBuilderContext> content, boolean pretty) {
    return toString(content, pretty, null);
  }

  /** As above, with component as the current template component of the output. */
  public static String toString(_FunctionTypes._void_P1_E0<TBuilderContext> content, boolean pretty, TemplateComponent component) {
    TBuilderContext builderContext = new TBuilderContext(pretty);
    if (component != null) {
      builderContext.pushCurrentTemplateComponent(component);
    }
    content.invoke(builderContext);
    return builderContext.toString();
  }
}
