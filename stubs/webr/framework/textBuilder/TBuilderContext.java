/*
 * Stand-in for the maker's web framework (webr): the text buffer that page templates write HTML
 * into, with indentation, the stack of template components being built and unique element ids.
 */
package webr.framework.textBuilder;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

public class TBuilderContext {
  private final StringBuilder out = new StringBuilder();
  private final boolean pretty;
  private int indent;
  private final Deque<Object[]> stack = new ArrayDeque<>(); // {component, its children before this build}
  private final Map<String, Integer> usedIds = new HashMap<>();

  public TBuilderContext() {
    this(true);
  }

  /** pretty: whether appendIndent/appendNewLine write whitespace. */
  public TBuilderContext(boolean pretty) {
    this.pretty = pretty;
  }

  /** Appends raw text; callers escape with HtmlStringUtil.html first where needed. */
  public void append(String text) {
    if (text != null) {
      out.append(text);
    }
  }

  public void appendIndent() {
    if (pretty) {
      for (int i = 0; i < indent; i++) {
        out.append("  ");
      }
    }
  }

  public void appendNewLine() {
    if (pretty) {
      out.append('\n');
    }
  }

  public void increaseIndent() {
    indent++;
  }

  public void decreaseIndent() {
    if (indent > 0) {
      indent--;
    }
  }

  public TemplateComponent getCurrentTemplateComponent() {
    Object[] top = stack.peek();
    return top == null ? null : (TemplateComponent) top[0];
  }

  public void pushCurrentTemplateComponent(TemplateComponent component) {
    pushCurrentTemplateComponent(component, TemplateComponent.getChildrenTemplateComponents(component));
  }

  /** Pushes a component together with the children it had before this build (see getOldChildTemplateComponent). */
  public void pushCurrentTemplateComponent(TemplateComponent component, Map<String, TemplateComponent> oldChildren) {
    stack.push(new Object[]{component, oldChildren});
  }

  public TemplateComponent popCurrentTemplateComponent() {
    Object[] top = stack.poll();
    return top == null ? null : (TemplateComponent) top[0];
  }

  /** The child of the current component with that name from its previous build, to keep its state; or null. */
  @SuppressWarnings("unchecked")
  public TemplateComponent getOldChildTemplateComponent(String name) {
    Object[] top = stack.peek();
    if (top == null || top[1] == null) {
      return null;
    }
    return ((Map<String, TemplateComponent>) top[1]).get(name);
  }

  /** An element id built like ParameterUtil.getParameterString; a repeated id in one output gets a "_2", "_3"... suffix. */
  public String checkId(String name, Object... params) {
    String id = ParameterUtil.getParameterString(name, params);
    Integer n = usedIds.get(id);
    usedIds.put(id, n == null ? 1 : n + 1);
    return n == null ? id : id + "_" + (n + 1);
  }

  /** The generated controllers name the template and layout being built; nothing here reads them. */
  public void setCurrentTemplateName(String name) {
  }

  public void setCurrentLayoutName(String name) {
  }

  public String toString() {
    return out.toString();
  }
}
