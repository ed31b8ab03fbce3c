/*
 * Serves an admin page that searches stored PersistentEvent entities by timestamp. The page holds
 * a time interval picker child ("ip"), a Find button and an event list child ("sel"). Clicking
 * Find reads from and till out of the picker, queries events in that range, stores them in the
 * events field, reports the count and refreshes, so the next render hands the new result to the
 * list. One formatter instance goes both to the picker and into error messages. debug and repair
 * come from action parameters or default to false, and repair becomes the list's edit flag;
 * rendering and tree building both register the two children by name, which getEvents relies on to
 * find the picker.
 */
package jetbrains.youtrack.event.audit;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.PropertyRange;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;

import org.joda.time.DateTimeFieldType;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class EventBrowser_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Result of the latest search. The Find handler writes it, and renderTemplate and
   * doBuildComponentTree read it and pass it to the list child; it starts as an empty query rather
   * than null.
   */
  private Iterable<Entity> events;
  /**
   * Single formatter whose pattern is set in initTemplateProperties; it is handed to the picker
   * and also prints both bounds when an interval is rejected.
   */
  private DateTimeFormatter formatter;


  public EventBrowser_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EventBrowser_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EventBrowser_RootHtmlTemplateComponent(final TemplateActionController templateActionController, String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EventBrowser_RootHtmlTemplateComponent(final TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public EventBrowser_RootHtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "EventBrowser", templateParameters);
  }

  public EventBrowser_RootHtmlTemplateComponent() {
    super(null, null, "EventBrowser");
  }


  /**
   * The click handler runs on a later request, after the tree holding the "ip" child exists,
   * because getEvents looks that child up among the registered children.
   */
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(this.getWidget("find").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {

        // The previous result is replaced even when getEvents rejects the interval; the list then
        // shows nothing and the message reports 0.
        events = getEvents();
        // getSize counts the stored query, so three matching events give "Found 3 event(s)".
        Widget.addCommandResponseSafe(EventBrowser_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(EventBrowser_RootHtmlTemplateComponent.this, "Found " + QueryOperations.getSize(events) + " event(s)"));
        // The refresh re-renders this component, so the list child is rebuilt with the new events
        // field.
        Widget.addCommandResponseSafe(EventBrowser_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(EventBrowser_RootHtmlTemplateComponent.this));
      }
    }));
  }


  protected void initTemplateProperties() {
    // A typed empty query over PersistentEvent, so the first render gives the list a result with
    // no events instead of null.
    this.events = QueryOperations.<Entity>empty("PersistentEvent");
    // HH gives a 24-hour clock at second precision; milliseconds are not printed.
    this.formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
  }



  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The page title is the fixed label followed by the application name from the centralManager
    // bean.
    MapSequence.fromMap(templateParameters).put("title", "Event Browser | " + ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName());
  }

  public boolean doHasAccess(TBuilderContext builderContext) {
    // Access requires the ADMIN_READ_APP permission for the current user; when this returns false,
    // the controller saves the requested URL and returns no page.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.ADMIN_READ_APP, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
  }

  /**
   * debug and repair are set to false only when absent, so values parsed from the request are kept
   * and later reads of repair get a Boolean rather than null.
   */
  protected void onEnter() {
    if (this.getTemplateParameters().get("debug") == null) {
      this.getTemplateParameters().put("debug", false);
    }
    if (this.getTemplateParameters().get("repair") == null) {
      this.getTemplateParameters().put("repair", false);
    }
  }


  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id comes from an explicit "id" parameter if one is given, otherwise from the full
    // labeled input name of eBrowser; the same id becomes the element that a refresh replaces.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("eBrowser"));
    setRefreshElementId(id);
    // When the component renders hidden it returns here, so neither child is built on that path.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");

    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("eBrowser"));
    builderContext.append("\"");


    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    // The id is passed through checkId with the same fallback name used for the refresh id above,
    // then HTML-escaped.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("eBrowser"))));
    builderContext.append("\"");

    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();


    {
      // Picker child ("ip"): its parameter map is rebuilt on every render and holds only the
      // shared formatter.
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();

      childTemplateParameters.put("formatter", this.formatter);


      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;

      if (currentTemplateComponent != null) {
        String childTemplateName = "ip";

        // Reusing the previous instance keeps whatever state it holds across refreshes; only its
        // parameters are replaced.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);

        if (childTemplateComponent == null) {
          childTemplateComponent = new jetbrains.youtrack.event.audit.TimeIntervalPicker_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new jetbrains.youtrack.event.audit.TimeIntervalPicker_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }

      childTemplateComponent.setRefName("ip");

      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // The child is registered under its template name, which is "ip" when it was created with
        // that name above; getEvents finds the picker through this key.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }

      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }


    builderContext.appendIndent();
    // The Find button's id and cn come from the "find" label, which is the same widget name
    // initEventHandlers binds the click to.
    builderContext.append("<button");

    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("find"));
    builderContext.append("\"");


    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("find"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Find</button>");
    builderContext.appendNewLine();


    {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();

      // List child ("sel"): it gets the latest search result and an edit flag copied from repair.
      childTemplateParameters.put("events", this.events);
      // The cast expects repair to be a Boolean; onEnter and initTemplateParameters store Booleans
      // there.
      childTemplateParameters.put("edit", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("repair"));


      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;

      if (currentTemplateComponent != null) {
        String childTemplateName = "sel";

        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);

        if (childTemplateComponent == null) {
          childTemplateComponent = new jetbrains.youtrack.event.audit.DebugEventList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new jetbrains.youtrack.event.audit.DebugEventList_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }

      childTemplateComponent.setRefName("sel");

      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }

      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }

    // This undoes the increaseIndent after the opening div, so the closing tag and later siblings
    // line up with the opening tag.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

  }


  /**
   * Builds the same two children with the same parameters as renderTemplate but writes no markup.
   * The children then exist and are registered, including the "ip" picker the Find handler looks
   * up, whenever the tree is built without rendering.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();

      childTemplateParameters.put("formatter", this.formatter);


      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;

      if (currentTemplateComponent != null) {
        String childTemplateName = "ip";

        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);

        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new jetbrains.youtrack.event.audit.TimeIntervalPicker_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }

        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new jetbrains.youtrack.event.audit.TimeIntervalPicker_HtmlTemplateComponent(childTemplateParameters);
      }

      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }


    {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();

      childTemplateParameters.put("events", this.events);
      childTemplateParameters.put("edit", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("repair"));


      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;

      if (currentTemplateComponent != null) {
        String childTemplateName = "sel";

        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);

        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new jetbrains.youtrack.event.audit.DebugEventList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }

        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new jetbrains.youtrack.event.audit.DebugEventList_HtmlTemplateComponent(childTemplateParameters);
      }

      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }


  /**
   * Reads the interval from the "ip" picker; from must be strictly earlier than till, compared at
   * millisecond precision.
   */
  private Iterable<Entity> getEvents() {
    Long from = TimeIntervalPicker_HtmlTemplateComponent.get$From((TimeIntervalPicker_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ip"));
    Long till = TimeIntervalPicker_HtmlTemplateComponent.get$Till((TimeIntervalPicker_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ip"));

    // With from 5000 and till 5000 the GE test holds, so an empty interval is rejected just like a
    // reversed one.
    if (DateTimeOperations.compare(from, CompareType.GE, till, DateTimeFieldType.millisOfSecond())) {
      // The error is queued as a response and a typed empty query is returned, so the caller still
      // gets an Iterable and reports 0 events.
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "FROM: " + Utils.timeToString(from, formatter) + "  >= TILL: " + Utils.timeToString(till, formatter)));
      return QueryOperations.<Entity>empty("PersistentEvent");
    }

    // Two PropertyRange conditions are joined by And: timestamp from from up to positive infinity,
    // and timestamp from negative infinity up to till. Their intersection bounds timestamp on both
    // sides, so from 1000 and till 2000 selects events whose timestamp lies in that range.
    return QueryOperations.query(null, "PersistentEvent", new And(new PropertyRange("timestamp", from, PrimitiveAssociationSemantics.<Long>positiveInfinity(Long.class)), new PropertyRange("timestamp", PrimitiveAssociationSemantics.<Long>negativeInfinity(Long.class), till)));
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    final TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = TemplateComponent.newParamsMap();

      MapSequence.fromMap(rootMap).put("debug", (Boolean) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("debug"), boolean.class.getName()));
      MapSequence.fromMap(rootMap).put("repair", (Boolean) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("repair"), boolean.class.getName()));

      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }

}
