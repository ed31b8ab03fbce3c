/*
 * Renders the events in the "events" template parameter as an HTML table, one row per event with
 * its debug string; rows whose corrupted flag is set are shaded red. The "edit" and "mark"
 * parameters, together with the current user's ADMIN_UPDATE_APP permission, decide whether the
 * right column shows a UTC timestamp or remove and change mark links. The links raise events that
 * go to removeEvent or switchMark. Each of these checks update access, changes the entity and
 * refreshes the parent component, so the list is rendered again. The odd field carries row
 * striping from row to row, and refreshList resets it.
 */
package jetbrains.youtrack.event.audit;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Locale;
import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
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
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.dates.DateFormats;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.event.rollback.DebugInfoMethods;

import org.joda.time.DateTimeZone;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class DebugEventList_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Flipped before each row is written and kept in the field between renders. It is reset only by
   * initTemplateProperties and refreshList, so striping restarts only after one of those.
   */
  private boolean odd;
  /**
   * Held apart from the "edit" template parameter, which is the value renderTemplate actually
   * reads.
   */
  private boolean editMode;

  @Override
  protected void initEventHandlers() {
    // Each handler takes the entity sent as "__param__event" and passes it to the private method
    // of the same name; the event paths are registered once per component.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_removeEvent")) {
      @Override
      public void handle() {
        DebugEventList_HtmlTemplateComponent.this.removeEvent((Entity) ControllerOperations.getEventParameter("__param__event", Entity.class));
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_switchMark")) {
      @Override
      public void handle() {
        DebugEventList_HtmlTemplateComponent.this.switchMark((Entity) ControllerOperations.getEventParameter("__param__event", Entity.class));
      }
    });
  }

  @Override
  protected void initTemplateProperties() {
    odd = false;
    editMode = false;
  }

  @Override
  protected void onEnter() {
    // Defaults fill in absent flags, because renderTemplate casts and unboxes "edit" and "mark" as
    // Boolean and would throw on null.
    if (getTemplateParameters().get("edit") == null) {
      getTemplateParameters().put("edit", false);
    }
    if (getTemplateParameters().get("mark") == null) {
      getTemplateParameters().put("mark", false);
    }
  }

  /**
   * Fluent setter that returns this, so calls can be chained while the component is built.
   */
  public DebugEventList_HtmlTemplateComponent append$EditMode(boolean p_editMode) {
    this.editMode = p_editMode;
    return this;
  }

  protected void renderTemplate(final Map<String, Object> _context_, final TBuilderContext __p) {
    // The div id becomes the refresh element. If tryRenderHidden reports true, nothing else is
    // written for this pass.
    String __p0 = ParameterUtil.getParameterString("id", new Object[]{__p.getCurrentTemplateComponent().getFullLabeledInputName("events")});
    setRefreshElementId(__p0);
    if (tryRenderHidden(_context_, __p, __p0)) {
      return;
    }
    __p.appendIndent();
    __p.append("<div");
    __p.append(" cn=\"");
    __p.append(__p.getCurrentTemplateComponent().getRefPath("events"));
    __p.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__p);
    __p.append(" id=\"");
    __p.append(HtmlStringUtil.html(__p.checkId("id", new Object[]{__p.getCurrentTemplateComponent().getFullLabeledInputName("events")})));
    __p.append("\"");
    __p.append(">");
    __p.appendNewLine();
    __p.increaseIndent();
    {
      __p.appendIndent();
      __p.append("<table class=\"table\">");
      __p.appendNewLine();
      __p.increaseIndent();
      // The column widths are written only under the same edit-plus-admin condition that labels
      // the header "Action".
      if ((((Boolean) __p.getCurrentTemplateComponent().getTemplateParameters().get("edit")) && ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.ADMIN_UPDATE_APP, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()))) {
        __p.appendIndent();
        __p.append("<col width=\"80%\"/>");
        __p.appendNewLine();
        __p.appendIndent();
        __p.append("<col width=\"20%\"/>");
        __p.appendNewLine();
      }
      __p.appendIndent();
      __p.append("<thead>");
      __p.appendNewLine();
      __p.increaseIndent();
      __p.appendIndent();
      __p.append("<tr>");
      __p.appendNewLine();
      __p.increaseIndent();
      __p.appendIndent();
      __p.append("<th>Events</th>");
      __p.appendNewLine();
      __p.appendIndent();
      __p.append("<th style=\"text-align: right\">");
      __p.appendNewLine();
      __p.increaseIndent();
      // The header text follows the body's right column. Editing admins see "Action"; everyone
      // else sees the timestamp label.
      if ((((Boolean) __p.getCurrentTemplateComponent().getTemplateParameters().get("edit")) && ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.ADMIN_UPDATE_APP, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()))) {
        __p.append("Action");
      } else {
        __p.append("Time in UTC");
      }
      __p.decreaseIndent();
      __p.appendIndent();
      __p.append("</th>");
      __p.appendNewLine();
      __p.decreaseIndent();
      __p.appendIndent();
      __p.append("</tr>");
      __p.appendNewLine();
      __p.decreaseIndent();
      __p.appendIndent();
      __p.append("</thead>");
      __p.appendNewLine();
      // "events" must hold an Iterable of Entity. Any other value fails the cast, and a missing
      // one throws when the loop starts.
      for (Entity event : (Iterable<Entity>) __p.getCurrentTemplateComponent().getTemplateParameters().get("events")) {
        __p.appendIndent();
        __p.append("<tr");
        // The assignment flips odd and then tests it. Starting from false, rows 1 and 3 get class
        // "odd" and row 2 does not.
        if ((this.odd = !this.odd)) {
          __p.append(" class=\"odd\"");
        }
        __p.append(">");
        __p.appendNewLine();
        __p.increaseIndent();
        {
          __p.appendIndent();
          __p.append("<td");
          // This is the flag that switchMark toggles. Its value is unboxed here, so it must be
          // non-null.
          if ((Boolean) PrimitiveAssociationSemantics.get(event, "corrupted", Boolean.class, null)) {
            __p.append(" style=\"background-color: red!important\"");
          }
          __p.append(">");
          // The debug text is HTML-escaped, so markup inside event data appears as literal text.
          __p.append(HtmlStringUtil.html(DebugInfoMethods.toDebugString(event)));
          __p.append("</td>");
          __p.appendNewLine();
          __p.appendIndent();
          __p.append("<td style=\"text-align: right\">");
          __p.appendNewLine();
          __p.increaseIndent();
          // Links need edit or mark on, plus an admin user. For example, edit=false and mark=true
          // for an admin shows only "change mark", while a non-admin with edit=true sees the
          // timestamp.
          if ((((Boolean) __p.getCurrentTemplateComponent().getTemplateParameters().get("edit")) || ((Boolean) __p.getCurrentTemplateComponent().getTemplateParameters().get("mark"))) && ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.ADMIN_UPDATE_APP, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
            if (((Boolean) __p.getCurrentTemplateComponent().getTemplateParameters().get("edit"))) {
              __p.appendIndent();
              __p.append("<a");
              __p.append(" cn=\"");
              __p.append(__p.getCurrentTemplateComponent().getRefPath("removeEvent"));
              __p.append("\"");
              __p.append(" p0=\"");
              // The entity is turned into a string by the typeConvertManager bean and escaped into
              // the p0 attribute.
              __p.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(event)));
              __p.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(__p);
              __p.append(" id=\"");
              // The entity is included in the id so each row's link gets a different id.
              __p.append(HtmlStringUtil.html(__p.checkId("id", new Object[]{__p.getCurrentTemplateComponent().getFullLabeledInputName("remove"), event})));
              __p.append("\"");
              __p.append(" href=\"javascript:void(0)\">");
              __p.append("remove");
              __p.append("</a>");
              __p.appendNewLine();
            }
            if (((Boolean) __p.getCurrentTemplateComponent().getTemplateParameters().get("mark"))) {
              __p.appendIndent();
              __p.append("<a");
              __p.append(" cn=\"");
              __p.append(__p.getCurrentTemplateComponent().getRefPath("switchMark"));
              __p.append("\"");
              __p.append(" p0=\"");
              __p.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(event)));
              __p.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(__p);
              __p.append(" id=\"");
              __p.append(HtmlStringUtil.html(__p.checkId("id", new Object[]{__p.getCurrentTemplateComponent().getFullLabeledInputName("switchMark"), event})));
              __p.append("\"");
              __p.append(" href=\"javascript:void(0)\">");
              __p.append("change mark");
              __p.append("</a>");
              __p.appendNewLine();
            }
          } else {
            // The timestamp property is converted to a UTC date-time, then printed with the
            // "humanDateTimeWithSeconds" formatter in the English locale and escaped.
            __p.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(event, "timestamp", null), DateTimeZone.UTC), DateFormats.INSTANCE.getFormatter("humanDateTimeWithSeconds"), Locale.ENGLISH)));
          }
          __p.decreaseIndent();
          __p.appendIndent();
          __p.append("</td>");
          __p.appendNewLine();
        }
        __p.decreaseIndent();
        __p.appendIndent();
        __p.append("</tr>");
        __p.appendNewLine();
      }

      __p.decreaseIndent();
      __p.appendIndent();
      __p.append("</table>");
      __p.appendNewLine();

    }
    __p.decreaseIndent();
    __p.appendIndent();
    __p.append("</div>");
    __p.appendNewLine();
  }

  /**
   * The access check runs before any change. The debug string is taken before removal, so the info
   * message can still describe the deleted event.
   */
  private void removeEvent(Entity event) {
    HistoryBrowser_RootHtmlTemplateComponent.checkUpdateAccess();
    String eventStr = DebugInfoMethods.toDebugString(event);
    EntityOperations.remove(event);
    Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, "Event " + eventStr + " deleted"));
    refreshList();
  }

  private void switchMark(Entity event) {
    HistoryBrowser_RootHtmlTemplateComponent.checkUpdateAccess();
    // Unboxing requires the corrupted flag to be non-null; the negated value is written back.
    boolean wasMarked = (Boolean) PrimitiveAssociationSemantics.get(event, "corrupted", Boolean.class, null);
    PrimitiveAssociationSemantics.set(event, "corrupted", !wasMarked, Boolean.class);
    refreshList();
  }

  /**
   * Resetting odd makes the re-rendered list start striping from its first row. The refresh
   * targets the parent component, not this one.
   */
  private void refreshList() {
    odd = false;
    Widget.addCommandResponseSafe(getParentTemplateComponent(), HtmlTemplate.refresh(this.getParentTemplateComponent()));
  }

  /**
   * Null-safe static read; a null instance yields false.
   */
  public static boolean get$EditMode(DebugEventList_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.editMode;
    }
    return false;
  }

  /**
   * Returns the value written, or false when instance is null, so a false result does not show
   * whether anything was set.
   */
  public static boolean set$EditMode(DebugEventList_HtmlTemplateComponent instance, boolean value) {
    if (instance != null) {
      instance.editMode = value;
      return value;
    }
    return false;
  }

  /**
   * Constructors that lack a controller or parent pass null for it. The last two use the template
   * name "DebugEventList".
   */
  public DebugEventList_HtmlTemplateComponent(TemplateComponent parentComp, String templateName, Map<String, Object> templateParameters) {
    super(null, parentComp, templateName, templateParameters);
  }

  public DebugEventList_HtmlTemplateComponent(TemplateComponent parentComp, String templateName) {
    super(null, parentComp, templateName);
  }

  public DebugEventList_HtmlTemplateComponent(TemplateActionController tplActionController, String templateName, Map<String, Object> templateParameters) {
    super(tplActionController, null, templateName, templateParameters);
  }

  public DebugEventList_HtmlTemplateComponent(TemplateActionController tplActionController, TemplateComponent parentComp, String templateName, Map<String, Object> templateParameters) {
    super(tplActionController, parentComp, templateName, templateParameters);
  }

  public DebugEventList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "DebugEventList", templateParameters);
  }

  public DebugEventList_HtmlTemplateComponent() {
    super(null, null, "DebugEventList");
  }
}
