/*
 * Stand-in for the maker's web framework (webr): a node of a page's component tree. Subclasses
 * (the generated templates) render HTML, rebuild their children without output, and register
 * handlers for the actions their elements send.
 *
 * Paths and names: a component's path is its parent's path, "/" and its template name (the key
 * under which the parent holds it). getFullLabeledInputName(n) = getRefPath(n) = path + "." + n is
 * the "cn" attribute of element n and the id of its widget; an element's click or enter arrives
 * as that id plus ":click" / ":enter"; getEventPath(n) is path + "." + n too, so a click on
 * element "x" with no click handler runs the handler at getEventPath("methodCall_x").
 *
 * Life of a component in a build: on the first build initTemplateProperties and initEventHandlers
 * run once; then, on every build, missing parameters come from initTemplateParameters, onEnter
 * runs, beforeRenderHandler runs, and renderTemplate (or doBuildComponentTree) runs.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.requestProcessor.CommandResponse;
import webr.framework.controller.ActionContext;
import webr.framework.textBuilder.TBuilderContext;

public abstract class TemplateComponent {
  protected TemplateActionController templateActionController;
  protected _FunctionTypes._void_P1_E0<TBuilderContext> beforeRenderHandler;

  private final TemplateComponent parent;
  private final String templateName;
  private String refreshElementId;
  private Map<String, Object> templateParameters;
  private Map<String, TemplateComponent> children = new LinkedHashMap<>();
  private final Map<String, TemplateEventHandler> handlers = new HashMap<>();
  private boolean initialized;

  public TemplateComponent(TemplateActionController templateActionController, TemplateComponent parent, String templateName, Map<String, Object> templateParameters) {
    this.templateActionController = templateActionController != null ? templateActionController : parent != null ? parent.templateActionController : null;
    this.parent = parent;
    this.templateName = templateName;
    this.templateParameters = templateParameters;
  }

  public TemplateComponent(TemplateActionController templateActionController, TemplateComponent parent, String templateName) {
    this(templateActionController, parent, templateName, null);
  }

  // ---- hooks for the generated templates

  protected void initTemplateProperties() {
  }

  protected void initEventHandlers() {
  }

  protected void onEnter() {
  }

  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
  }

  protected void doBuildComponentTree(Map<String, Object> templateParameters, TBuilderContext builderContext) {
  }

  /** The parameters of a component built without any: a root page converts its action's parameters here. */
  protected Map<String, Object> initTemplateParameters() {
    return newParamsMap();
  }

  protected boolean doHasAccess(TBuilderContext builderContext) {
    return true;
  }

  /** Sets the parameters of the layout around this root component ("title", ...). */
  protected void fillLayoutParameters(Map<String, Object> layoutParameters, TBuilderContext builderContext) {
  }

  // ---- instance API

  public Map<String, Object> getTemplateParameters() {
    if (templateParameters == null) {
      templateParameters = initTemplateParameters();
    }
    return templateParameters;
  }

  public void setTemplateParameters(Map<String, Object> templateParameters) {
    this.templateParameters = templateParameters;
  }

  /** Makes sure this component has its parameters and lets it fill the layout's parameters. */
  public void fillTemplateParameters(Map<String, Object> layoutParameters, TBuilderContext builderContext) {
    getTemplateParameters();
    fillLayoutParameters(layoutParameters, builderContext);
  }

  public boolean hasAccess(TBuilderContext builderContext) {
    return doHasAccess(builderContext);
  }

  public String getTemplateName() {
    return templateName;
  }

  /** The generated templates name a child and pass it a value; nothing in this stand-in reads them. */
  public void setRefName(String refName) {
  }

  public void setCallParam(Object callParam) {
  }

  public TemplateComponent getParentTemplateComponent() {
    return parent;
  }

  public String getRefreshElementId() {
    return refreshElementId;
  }

  /** The id of the element that this component's output starts with; a refresh replaces that element. */
  public void setRefreshElementId(String refreshElementId) {
    this.refreshElementId = refreshElementId;
  }

  /** Components are never rendered hidden in this stand-in: always false, nothing written. */
  public boolean tryRenderHidden(Map<String, Object> templateParameters, TBuilderContext builderContext, String id) {
    return false;
  }

  /** The path of this component in its tree: the template names from the top, joined by "/". */
  public String getPath() {
    String own = templateName == null ? "" : templateName;
    return parent == null ? own : parent.getPath() + "/" + own;
  }

  public String getFullLabeledInputName(String name) {
    return getPath() + "." + name;
  }

  public String getRefPath(String name) {
    return getFullLabeledInputName(name);
  }

  public String getEventPath(String name) {
    return getFullLabeledInputName(name);
  }

  public Widget getWidget(String name) {
    return new Widget(getFullLabeledInputName(name));
  }

  public void addChildTemplateComponent(String name, TemplateComponent child) {
    children.put(name, child);
  }

  public void addEventHandler(TemplateEventHandler handler) {
    handlers.put(handler.getEventName(), handler);
  }

  public TemplateEventHandler getEventHandler(String eventName) {
    return handlers.get(eventName);
  }

  /** The value shown in input `name`, for output. */
  public Object registerInputValue(InputValue value, String name, boolean posted) {
    return value == null ? null : value.getValue();
  }

  /** Adds an answer to the action being handled (ignored outside an action). */
  public void addCommandResponse(CommandResponse response) {
    ActionContext action = ActionContext.current();
    if (action != null && response != null) {
      action.addResponse(response);
    }
  }

  private void prepare(TBuilderContext builderContext) {
    if (!initialized) {
      initialized = true;
      initTemplateProperties();
      initEventHandlers();
    }
    getTemplateParameters();
    onEnter();
    if (beforeRenderHandler != null) {
      beforeRenderHandler.invoke(builderContext);
    }
  }

  // ---- static API

  public static Map<String, Object> newParamsMap() {
    return new HashMap<>();
  }

  /** Renders the component into the context, in place; its children are rebuilt (reusing the previous ones by name). */
  public static void buildTemplateComponent(TemplateComponent component, TBuilderContext builderContext) {
    build(component, builderContext, true);
  }

  /** Rebuilds the component's subtree without output, as before handling an action. */
  public static void buildComponentTree(TemplateComponent component, TBuilderContext builderContext) {
    build(component, builderContext, false);
  }

  private static void build(TemplateComponent c, TBuilderContext builderContext, boolean render) {
    Map<String, TemplateComponent> old = c.children;
    c.children = new LinkedHashMap<>();
    builderContext.pushCurrentTemplateComponent(c, old);
    try {
      c.prepare(builderContext);
      if (render) {
        c.renderTemplate(c.getTemplateParameters(), builderContext);
      } else {
        c.doBuildComponentTree(c.getTemplateParameters(), builderContext);
      }
    } finally {
      builderContext.popCurrentTemplateComponent();
    }
  }

  public static Map<String, TemplateComponent> getChildrenTemplateComponents(TemplateComponent component) {
    return component.children;
  }

  public static Widget getWidget(TemplateComponent component, String name) {
    return component.getWidget(name);
  }

  /** The component at a path (see getPath) below and including top, or null. */
  public static TemplateComponent findByPath(TemplateComponent top, String path) {
    String[] parts = path.split("/", -1);
    String topName = top.templateName == null ? "" : top.templateName;
    if (!parts[0].equals(topName)) {
      return null;
    }
    TemplateComponent c = top;
    for (int i = 1; i < parts.length && c != null; i++) {
      c = c.children.get(parts[i]);
    }
    return c;
  }
}
