/*
 * Renders an administrator page for one issue: a table of its id, timestamps, last event, draft
 * owner, project, project trace, deleted flag and event sequence type, followed by a child list of
 * its events and optional buttons that mark, clear or remove corrupted events, drop duplicates or
 * strip update history. Request values become typed template parameters in initTemplateParameters,
 * onEnter fills in missing flags and redirects when no issue id is given, and the before-render
 * handler resolves the issue field that rendering and every handler then read. renderTemplate and
 * doBuildComponentTree make the same choice between a verbose and a debug event list, so the
 * component tree matches the markup. Viewing needs the read-app permission; each data-changing
 * handler calls checkUpdateAccess, runs its change, flushes the transient session and queues a
 * refresh or message.
 */
package jetbrains.youtrack.event.audit;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.RedirectException;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.dates.DateFormats;
import jetbrains.youtrack.core.issue.IssueKeyImpl;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.event.persistent.EventMethods;
import jetbrains.youtrack.event.persistent.EventSequenceTypeImpl;
import jetbrains.youtrack.event.refactoring.EventRecoveryUtils;

import org.joda.time.DateTimeZone;

import webr.framework.controller.CentralManager;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * The names given to getWidget when handlers are registered are the same names rendered with
 * getRefPath into each control's cn attribute, for example markCorruptedByDirectPass or
 * sequenceTypeCombobox; keep both sides in step when renaming a control.
 */
public class HistoryBrowser_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * Issue under inspection. The before-render handler sets it from the issueId parameter, and the
   * rendering code, the child-list setup and every action handler read it. Null switches rendering
   * to the not-found text and skips building the child list.
   */
  private Entity issue;
  /**
   * Row-striping toggle: each table row flips it before writing its opening tag and gets class odd
   * when the result is true.
   */
  private boolean odd;

  /**
   * The constructors differ only in what they hand to TemplateComponent: a parent component, an
   * action controller, both, or neither.
   */
  public HistoryBrowser_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public HistoryBrowser_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public HistoryBrowser_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public HistoryBrowser_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The two constructors without a template name use HistoryBrowser, the same template name that
   * the redirect in onEnter builds its URI for.
   */
  public HistoryBrowser_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "HistoryBrowser", templateParameters);
  }

  public HistoryBrowser_RootHtmlTemplateComponent() {
    super(null, null, "HistoryBrowser");
  }

  @Override
  protected void initEventHandlers() {
    // Runs before each render to resolve issue. A found issue that has a draft owner is treated
    // like a missing one, so the fallback lookup below gets a chance to replace it.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        // fromId receives the raw issueId parameter; only the fallback branch below overwrites its
        // result.
        issue = IssueImpl.fromId((String) getTemplateParameters().get("issueId"));
        if (EntityOperations.equals(issue, null) || !EntityOperations.equals(AssociationSemantics.getToOne(issue, "draftOwner"), null)) {
          // fall back to a deleted, non-draft issue with the given "<project>-<number>" id
          String[] idParts = ((String) getTemplateParameters().get("issueId")).split("-");
          // The fallback needs exactly two parts, so PRJ-12 splits into PRJ and 12 and proceeds,
          // while A-B-12 gives three parts and skips it. When the fallback is skipped, or no
          // project matches, issue keeps whatever fromId returned, which may still be null or a
          // draft.
          if (idParts.length == 2) {
            // Project lookup by exact short name; the first match is used.
            Entity project = QueryOperations.getFirst(QueryOperations.query(null, "Project", new PropertyEqual("shortName", idParts[0])));
            if (!EntityOperations.equals(project, null)) {
              try {
                // A non-numeric tail such as PRJ-x throws NumberFormatException here, and the
                // catch turns it into a null issue and so into the not-found text.
                long numberInProject = Long.parseLong(idParts[1]);
                // All four conditions must hold: same project, same number, deleted set to true,
                // and no draft owner. Only deleted issues are reached this way, so a live issue
                // that fromId could not resolve is not found by this path.
                issue = QueryOperations.getFirst(QueryOperations.query(null, "Issue", new And(new And(new And(new LinkEqual("project", project), new PropertyEqual("numberInProject", numberInProject)), new PropertyEqual("deleted", true)), new LinkEqual("draftOwner", null))));
              } catch (Exception e) {
                issue = null;
              }
            }
          }
        }
      }
    };
    // Combobox change: stores the chosen sequence type as the issue's import type. The access
    // check comes first, so nothing is written for a user without update permission.
    addEventHandler(new TemplateEventHandler(getWidget("sequenceTypeCombobox").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        checkUpdateAccess();
        // The chosen value is read from the widget that raised the event and converted to an
        // Entity. It corresponds to the input registered for sequenceTypeCombobox when the editor
        // was rendered.
        Entity type = ControllerOperations.<Entity>getLabeledInputValue((HtmlComponentUtil.getSource()).getWidgetId(), Entity.class);
        EventMethods.setImportType(issue, type);
        // Flushing saves the change held in the current transient session before the refresh
        // command is queued.
        DnqUtils.getCurrentTransientSession().flush();
        Widget.addCommandResponseSafe(HistoryBrowser_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(HistoryBrowser_RootHtmlTemplateComponent.this));
      }
    }));
    // Direct-pass marking: EventRecoveryUtils returns how many events it marked, and that count
    // goes into the info message. For example, 3 gives Added "corrupted" mark in 3 events due to
    // the broken history consistency. The message is queued before the flush and the refresh after
    // it.
    addEventHandler(new TemplateEventHandler(getWidget("markCorruptedByDirectPass").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        checkUpdateAccess();
        int corrupted = EventRecoveryUtils.markCorruptedEventsBreakingHistoryConsistencyByDirectPass(issue);
        Widget.addCommandResponseSafe(HistoryBrowser_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(HistoryBrowser_RootHtmlTemplateComponent.this, "Added \"corrupted\" mark in " + corrupted + " events due to the broken history consistency"));
        DnqUtils.getCurrentTransientSession().flush();
        Widget.addCommandResponseSafe(HistoryBrowser_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(HistoryBrowser_RootHtmlTemplateComponent.this));
      }
    }));
    // Same sequence as the direct-pass handler but with the backward-pass check. Both produce
    // identical message text, so the message alone does not show which pass ran.
    addEventHandler(new TemplateEventHandler(getWidget("markCorruptedByBackwardPass").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        checkUpdateAccess();
        int corrupted = EventRecoveryUtils.markCorruptedEventsBreakingHistoryConsistencyByBackwardPass(issue);
        Widget.addCommandResponseSafe(HistoryBrowser_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(HistoryBrowser_RootHtmlTemplateComponent.this, "Added \"corrupted\" mark in " + corrupted + " events due to the broken history consistency"));
        DnqUtils.getCurrentTransientSession().flush();
        Widget.addCommandResponseSafe(HistoryBrowser_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(HistoryBrowser_RootHtmlTemplateComponent.this));
      }
    }));
    // Marks events whose timestamps break the order rather than the history consistency. The
    // count, the message and the flush-then-refresh order follow the other marking handlers.
    addEventHandler(new TemplateEventHandler(getWidget("markCorruptingTimeOrder").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        checkUpdateAccess();
        int corrupted = EventRecoveryUtils.markCorruptedEventsBreakingTimestampOrder(issue);
        Widget.addCommandResponseSafe(HistoryBrowser_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(HistoryBrowser_RootHtmlTemplateComponent.this, "Added \"corrupted\" mark in " + corrupted + " events due to the broken timestamp order"));
        DnqUtils.getCurrentTransientSession().flush();
        Widget.addCommandResponseSafe(HistoryBrowser_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(HistoryBrowser_RootHtmlTemplateComponent.this));
      }
    }));
    // Removes the corrupted mark from events and reports how many were unmarked; the events
    // themselves are kept.
    addEventHandler(new TemplateEventHandler(getWidget("clearCorrupted").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        checkUpdateAccess();
        int unmarked = EventRecoveryUtils.clearCorruptedEvents(issue);
        Widget.addCommandResponseSafe(HistoryBrowser_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(HistoryBrowser_RootHtmlTemplateComponent.this, "Cleared \"corrupted\" mark in " + unmarked + " events"));
        DnqUtils.getCurrentTransientSession().flush();
        Widget.addCommandResponseSafe(HistoryBrowser_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(HistoryBrowser_RootHtmlTemplateComponent.this));
      }
    }));
    // Deletes the events currently marked corrupted and reports the count. Its button is shown
    // under the repair flag, while the marking and clearing buttons are shown under the mark flag.
    addEventHandler(new TemplateEventHandler(getWidget("removeCorrupted").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        checkUpdateAccess();
        // The returned count is the number of deleted events; the refresh queued after the flush
        // redraws the event list.
        int removed = EventRecoveryUtils.removeCorruptedEvents(issue);
        Widget.addCommandResponseSafe(HistoryBrowser_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(HistoryBrowser_RootHtmlTemplateComponent.this, "Removed " + removed + " events marked as \"corrupted\""));
        DnqUtils.getCurrentTransientSession().flush();
        Widget.addCommandResponseSafe(HistoryBrowser_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(HistoryBrowser_RootHtmlTemplateComponent.this));
      }
    }));
    // Load request from the combobox: the prefix and skip event parameters go to
    // getsequenceTypeComboboxData, and the returned script is sent back as an eval response.
    // Nothing is written here, and no access check is made.
    addEventHandler(new TemplateEventHandler(getWidget("sequenceTypeCombobox").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = getsequenceTypeComboboxData(ControllerOperations.<String>getEventParameter("prefix", String.class), ControllerOperations.<Integer>getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // Method-call events are routed by event path to the private actions below, and each of those
    // actions begins with checkUpdateAccess.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_resetNumberInProject")) {
      public void handle() {
        resetNumberInProject();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_recoveryIssueEventSequence")) {
      public void handle() {
        recoveryIssueEventSequence();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_removeIssueSecondaryHistory")) {
      public void handle() {
        // withLinks comes from the __param__withLinks event parameter and is unboxed to a boolean
        // on the call.
        removeIssueSecondaryHistory(ControllerOperations.<Boolean>getEventParameter("__param__withLinks", Boolean.class));
      }
    });
  }

  @Override
  protected void initTemplateProperties() {
    // Striping starts from false, so the first row rendered gets class odd.
    odd = false;
  }

  public void fillLayoutParameters(final Map<String, Object> templateParameters, final TBuilderContext builderContext) {
    // Page title is History Browser, a separator and the application name taken from the
    // centralManager bean.
    MapSequence.<String, Object>fromMap(templateParameters).put("title", "History Browser | " + (((CentralManager) ServiceLocator.getBean("centralManager"))).getApplicationName());
  }

  @Override
  public boolean doHasAccess(final TBuilderContext builderContext) {
    // Opening the page requires ADMIN_READ_APP for the current user. The stronger ADMIN_UPDATE_APP
    // is checked separately for the editing controls and the actions.
    return DnqUtils.<UserImpl>getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User").hasPermission(Permission.ADMIN_READ_APP, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
  }

  @Override
  protected void onEnter() {
    // Missing flags default to false, so the later casts to Boolean and the query parameters below
    // see a value for all four keys.
    if (getTemplateParameters().get("verbose") == null) {
      getTemplateParameters().put("verbose", false);
    }
    if (getTemplateParameters().get("repair") == null) {
      getTemplateParameters().put("repair", false);
    }
    if (getTemplateParameters().get("fine") == null) {
      getTemplateParameters().put("fine", false);
    }
    if (getTemplateParameters().get("mark") == null) {
      getTemplateParameters().put("mark", false);
    }
    // Without an issueId the request is redirected to the same template, carrying the first
    // non-draft issue's id and the four flags. When no non-draft issue exists, the id is the text
    // <no id>. That text contains no hyphen, so on the next request it splits into one part and
    // the fallback lookup is skipped.
    if ((String) getTemplateParameters().get("issueId") == null) {
      Iterable<Entity> nonDrafts = IssueImpl.getNonDrafts();
      String id = (QueryOperations.isEmpty(nonDrafts) ?
        "<no id>" :
        DnqUtils.<IssueImpl>getPersistentClassInstance(QueryOperations.getFirst(nonDrafts), "Issue").getId(QueryOperations.getFirst(nonDrafts))
      );
      // RedirectException ends onEnter before any rendering. The target URI names HistoryBrowser,
      // and its five parameters are converted by the typeConvertManager bean.
      throw new RedirectException(UrlUtil.getHtmlTemplateUri("HistoryBrowser", "issueId", new QueryParameter[]{
        new QueryParameter("issueId", id, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")),
        new QueryParameter("verbose", (Boolean) getTemplateParameters().get("verbose"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")),
        new QueryParameter("repair", (Boolean) getTemplateParameters().get("repair"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")),
        new QueryParameter("fine", (Boolean) getTemplateParameters().get("fine"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")),
        new QueryParameter("mark", (Boolean) getTemplateParameters().get("mark"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))
      }));
    }
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Element id for the whole browser, derived from the full labeled input name of hBrowser. It
    // becomes the refresh element id, and the div below takes its id from the same name.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("hBrowser")});
    this.setRefreshElementId(id);
    // When tryRenderHidden reports that it handled this id, the method stops, and neither the
    // table nor the child list is produced.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("hBrowser"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("hBrowser")})));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    {
      builderContext.increaseIndent();
      // The table, the child event list and the button blocks all need a resolved issue; otherwise
      // only the not-found text is written inside the div.
      if (!EntityOperations.equals(issue, null)) {
        builderContext.appendIndent();
        builderContext.append("<table class=\"table\">");
        builderContext.appendNewLine();
        {
          builderContext.increaseIndent();
          builderContext.appendIndent();
          // Three columns at 20, 60 and 20 percent hold the label, the raw value, and a
          // right-aligned readable form where one exists.
          builderContext.append("<col width=\"20%\"/>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<col width=\"60%\"/>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<col width=\"20%\"/>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<tr");
          // Each row flips odd before its tag. Starting from false, the issue row is striped,
          // created is not, updated is, and last event is not. The draft owner row appears only
          // for drafts, so when it is present every later row swaps stripe compared with a
          // non-draft issue.
          odd = !odd;
          if (odd) {
            builderContext.append(" class=\"odd\"");
          }
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<td>issue</td>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<td>");
          builderContext.appendNewLine();
          {
            builderContext.increaseIndent();
            builderContext.appendIndent();
            // Issue id as produced by IssueImpl.getId, HTML-escaped.
            builderContext.append(HtmlStringUtil.html(DnqUtils.<IssueImpl>getPersistentClassInstance(issue, "Issue").getId(issue)));
            builderContext.appendNewLine();
            // The reset link needs both the repair flag and ADMIN_UPDATE_APP; the action itself
            // repeats the permission check through checkUpdateAccess.
            if ((Boolean) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("repair")) && DnqUtils.<UserImpl>getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User").hasPermission(Permission.ADMIN_UPDATE_APP, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
              builderContext.appendIndent();
              builderContext.append(" (");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("<a");
              builderContext.append(" cn=\"");
              // cn carries the ref path named resetNumberInProject; the handler for it is
              // registered under the event path methodCall_resetNumberInProject.
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("resetNumberInProject"));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("resetNumberInProject")})));
              builderContext.append("\"");
              builderContext.append(" href=\"javascript:void(0)\">reset number in project</a>");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append(")");
              builderContext.appendNewLine();
            }
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</td>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<td></td>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</tr>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<tr");
          odd = !odd;
          if (odd) {
            builderContext.append(" class=\"odd\"");
          }
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<td>created</td>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<td>");
          // Raw stored value; string concatenation prints an unset value as the text null.
          builderContext.append(HtmlStringUtil.html("" + (Long) PrimitiveAssociationSemantics.get(issue, "created", null)));
          builderContext.append("</td>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<td style=\"text-align: right\">");
          // The same value is converted to UTC and printed with the humanDateTimeWithSeconds
          // formatter in English, then suffixed with (UTC), so the shown instant does not depend
          // on the server's zone.
          builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(issue, "created", null), DateTimeZone.UTC), DateFormats.INSTANCE.getFormatter("humanDateTimeWithSeconds"), Locale.ENGLISH) + " (UTC)"));
          builderContext.append("</td>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</tr>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<tr");
          odd = !odd;
          if (odd) {
            builderContext.append(" class=\"odd\"");
          }
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<td>updated</td>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<td>");
          builderContext.append(HtmlStringUtil.html("" + (Long) PrimitiveAssociationSemantics.get(issue, "updated", null)));
          builderContext.append("</td>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<td style=\"text-align: right\">");
          builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(issue, "updated", null), DateTimeZone.UTC), DateFormats.INSTANCE.getFormatter("humanDateTimeWithSeconds"), Locale.ENGLISH) + " (UTC)"));
          builderContext.append("</td>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</tr>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<tr");
          odd = !odd;
          if (odd) {
            builderContext.append(" class=\"odd\"");
          }
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<td>last event</td>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<td>");
          // Last event is the first element of the reversed event sequence, shown by its
          // timestamp; the formatted column repeats the same lookup.
          builderContext.append(HtmlStringUtil.html("" + (Long) PrimitiveAssociationSemantics.get(QueryOperations.getFirst(EventMethods.getAbstractPersistentEventsReversed(issue, null)), "timestamp", null)));
          builderContext.append("</td>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<td style=\"text-align: right\">");
          builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(QueryOperations.getFirst(EventMethods.getAbstractPersistentEventsReversed(issue, null)), "timestamp", null), DateTimeZone.UTC), DateFormats.INSTANCE.getFormatter("humanDateTimeWithSeconds"), Locale.ENGLISH) + " (UTC)"));
          builderContext.append("</td>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</tr>");
          builderContext.appendNewLine();
          // Shown only when the resolved issue has a draft owner, which happens only if the
          // fallback lookup did not replace it. The owner is printed as visible name with login.
          if (!EntityOperations.equals(AssociationSemantics.getToOne(issue, "draftOwner"), null)) {
            builderContext.appendIndent();
            builderContext.append("<tr");
            odd = !odd;
            if (odd) {
              builderContext.append(" class=\"odd\"");
            }
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<td>draft owner</td>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<td>");
            builderContext.append(HtmlStringUtil.html(DnqUtils.<UserImpl>getPersistentClassInstance(AssociationSemantics.getToOne(issue, "draftOwner"), "User").getVisibleNameWithLogin(AssociationSemantics.getToOne(issue, "draftOwner"))));
            builderContext.append("</td>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<td></td>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</tr>");
            builderContext.appendNewLine();
          }
          builderContext.appendIndent();
          builderContext.append("<tr");
          odd = !odd;
          if (odd) {
            builderContext.append(" class=\"odd\"");
          }
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<td>project</td>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<td>");
          // Project name, with IssueFolderImpl.getNullName as the default when the name is not
          // set.
          builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(AssociationSemantics.getToOne(issue, "project"), "name", String.class, IssueFolderImpl.getNullName())));
          builderContext.append("</td>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<td></td>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</tr>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<tr");
          odd = !odd;
          if (odd) {
            builderContext.append(" class=\"odd\"");
          }
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<td>project trace</td>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<td>");
          builderContext.appendNewLine();
          {
            builderContext.increaseIndent();
            // With a non-empty trace, the old keys are joined with arrows and the current id is
            // appended. For example, keys A-1 and B-7 on issue C-3 print A-1 -> B-7 -> C-3, while
            // an empty trace prints only C-3.
            if (!QueryOperations.isEmpty(AssociationSemantics.getToMany(issue, "projectTrace"))) {
              builderContext.append(HtmlStringUtil.html(IterableUtils.join(Sequence.fromIterable(AssociationSemantics.getToMany(issue, "projectTrace")).select(new ISelector<Entity, String>() {

                public String select(Entity it) {
                  return DnqUtils.<IssueKeyImpl>getPersistentClassInstance(it, "IssueKey").getId(it);
                }

              }), " -> ") + " -> " + DnqUtils.<IssueImpl>getPersistentClassInstance(issue, "Issue").getId(issue)));
            } else {
              builderContext.append(HtmlStringUtil.html(DnqUtils.<IssueImpl>getPersistentClassInstance(issue, "Issue").getId(issue)));
            }
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</td>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<td></td>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</tr>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<tr");
          odd = !odd;
          if (odd) {
            builderContext.append(" class=\"odd\"");
          }
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<td>deleted</td>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<td>");
          // Deleted flag as stored, HTML-escaped; any issue reached through the fallback lookup
          // shows true here.
          builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<Boolean>get(issue, "deleted", Boolean.class, null)));
          builderContext.append("</td>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<td></td>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</tr>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<tr");
          odd = !odd;
          if (odd) {
            builderContext.append(" class=\"odd\"");
          }
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<td>sequence type</td>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<td>");
          builderContext.appendNewLine();
          {
            builderContext.increaseIndent();
            // With the repair flag and ADMIN_UPDATE_APP, the sequence type is editable as a link
            // showing the current code plus a combobox; otherwise only the code is printed.
            if ((Boolean) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("repair")) && DnqUtils.<UserImpl>getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User").hasPermission(Permission.ADMIN_UPDATE_APP, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
              builderContext.appendIndent();
              builderContext.append("<div class=\"regCC\" onclick=\"");
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("return regCC2(this, event);");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
              builderContext.append("\"><a");
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupValue"));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupValue")})));
              builderContext.append("\"");
              builderContext.append(" title=\"");
              builderContext.append(HtmlStringUtil.html("Select type"));
              builderContext.append("\"");
              builderContext.append(" href=\"javascript:void(0)\">");
              // Current code, such as LAYER, obtained through getSequenceTypePresenatation from
              // the issue's stored sequence type.
              builderContext.append(((HistoryBrowser_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getSequenceTypePresenatation());
              builderContext.append("</a></div>");
              builderContext.appendNewLine();
              // Registers the issue's current event sequence type as the value of the
              // sequenceTypeCombobox input, and the returned value feeds the _valueId attribute
              // below.
              Entity value = (Entity) builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(EventMethods.getEventSequenceType(issue)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sequenceTypeCombobox"), true, new Object[0]), false);
              builderContext.appendIndent();
              builderContext.append("<div");
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sequenceTypeCombobox"));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sequenceTypeCombobox")})));
              builderContext.append("\"");
              builderContext.append(" class=\"combobox bind\" _valueId=\"");
              // _valueId marks the currently selected type for the combobox; the option ids come
              // from the typeConvertManager bean in getsequenceTypeComboboxData.
              builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
              builderContext.append("\"");
              builderContext.append(" local=\"true\"");
              builderContext.append(">");
              builderContext.append("<div style=\"display: none\" class=\"comboboxList\">");
              // The option list is embedded up front: the same kind of script the Load event
              // returns, built with an empty prefix and a null skip, HTML-escaped into a hidden
              // div.
              builderContext.append(HtmlStringUtil.html(((HistoryBrowser_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getsequenceTypeComboboxData("", null)));
              builderContext.append("</div>");
              builderContext.append("</div>");
              builderContext.appendNewLine();
            } else {
              // Read-only case: only the code, HTML-escaped.
              builderContext.append(HtmlStringUtil.html(((HistoryBrowser_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getSequenceTypePresenatation()));
            }
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</td>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<td></td>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</tr>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</table>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" style=\"margin-top: 16px\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // The verbose flag chooses between two child lists, and both receive the issue's events in
        // direct order; only the debug list also gets the edit and mark flags.
        // doBuildComponentTree makes the same choice, and the two must stay in step.
        if ((Boolean) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("verbose"))) {
          Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
          MapSequence.<String, Object>fromMap(childTemplateParameters).put("events", EventMethods.getAbstractPersistentEventsDirect(issue));
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "VerboseEventList";
            // A child left from the previous build under this name is reused with fresh parameters
            // instead of being created again.
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new VerboseEventList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            // Without a current component, the child is built standalone with no controller,
            // parent or name.
            childTemplateComponent = new VerboseEventList_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          childTemplateComponent.setRefName("VerboseEventList");
          TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
          if (parentComponent != null) {
            parentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          // The child's markup is written into the same builder, inside the margin div opened
          // above.
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        } else {
          // Debug list path, taken whenever verbose is false, including when onEnter defaulted it
          // to false.
          Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
          MapSequence.<String, Object>fromMap(childTemplateParameters).put("events", EventMethods.getAbstractPersistentEventsDirect(issue));
          // The fine flag reaches the debug list under the key edit; mark keeps its own name.
          MapSequence.<String, Object>fromMap(childTemplateParameters).put("edit", (Boolean) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fine")));
          MapSequence.<String, Object>fromMap(childTemplateParameters).put("mark", (Boolean) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("mark")));
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "DebugEventList";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new DebugEventList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = new DebugEventList_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          childTemplateComponent.setRefName("DebugEventList");
          TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
          if (parentComponent != null) {
            parentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        // The three marking buttons and the clear button need the mark flag and ADMIN_UPDATE_APP.
        // Each cn ref path names the widget whose click handler is registered in
        // initEventHandlers.
        if ((Boolean) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("mark")) && DnqUtils.<UserImpl>getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User").hasPermission(Permission.ADMIN_UPDATE_APP, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
          builderContext.appendIndent();
          builderContext.append("<div");
          builderContext.append(" style=\"margin-top: 16px\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<button");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("markCorruptedByDirectPass"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("markCorruptedByDirectPass")})));
          builderContext.append("\"");
          builderContext.append(" class=\"jt-button\"");
          builderContext.append(">Mark &quot;corrupted&quot; events breaking history consistency by direct pass</button>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<div");
          builderContext.append(" style=\"margin-top: 16px\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<button");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("markCorruptedByBackwardPass"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("markCorruptedByBackwardPass")})));
          builderContext.append("\"");
          builderContext.append(" class=\"jt-button\"");
          builderContext.append(">Mark &quot;corrupted&quot; events breaking history consistency by backward pass</button>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<div");
          builderContext.append(" style=\"margin-top: 16px\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<button");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("markCorruptingTimeOrder"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("markCorruptingTimeOrder")})));
          builderContext.append("\"");
          builderContext.append(" class=\"jt-button\"");
          builderContext.append(">Mark &quot;corrupted&quot; events breaking timestamp order</button>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<div");
          builderContext.append(" style=\"margin-top: 16px\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<button");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("clearCorrupted"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("clearCorrupted")})));
          builderContext.append("\"");
          builderContext.append(" class=\"jt-button\"");
          builderContext.append(">Clear &quot;corrupted&quot; mark in events</button>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
        // The repair flag plus ADMIN_UPDATE_APP shows the removal buttons: remove corrupted
        // events, remove duplicates, and the two update-history removals.
        if ((Boolean) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("repair")) && DnqUtils.<UserImpl>getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User").hasPermission(Permission.ADMIN_UPDATE_APP, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
          builderContext.appendIndent();
          builderContext.append("<div");
          builderContext.append(" style=\"margin-top: 16px\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<button");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("removeCorrupted"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("removeCorrupted")})));
          builderContext.append("\"");
          builderContext.append(" class=\"jt-button\"");
          builderContext.append(">Remove all &quot;corrupted&quot; events</button>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<div");
          builderContext.append(" style=\"margin-top: 16px\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<button");
          builderContext.append(" cn=\"");
          // Here the cn ref path recoveryIssueEventSequence selects the action, while the id is
          // built from a separate label, removeDuplicates. The two history buttons below split
          // their names the same way.
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("recoveryIssueEventSequence"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("removeDuplicates")})));
          builderContext.append("\"");
          builderContext.append(" class=\"jt-button\"");
          builderContext.append(">Remove duplicates</button>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<div");
          builderContext.append(" style=\"margin-top: 16px\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<button");
          builderContext.append(" cn=\"");
          // Both history buttons share the removeIssueSecondaryHistory ref path and differ only in
          // p0: true here, and false on the next button, which is labelled without links changes.
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("removeIssueSecondaryHistory"));
          builderContext.append("\" p0=\"true\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("removeUpdateHistory")})));
          builderContext.append("\"");
          builderContext.append(" class=\"jt-button\"");
          builderContext.append(">Remove primary history</button>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<div");
          builderContext.append(" style=\"margin-top: 16px\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<button");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("removeIssueSecondaryHistory"));
          builderContext.append("\" p0=\"false\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("removeUpdateHistoryWithoutLinks")})));
          builderContext.append("\"");
          builderContext.append(" class=\"jt-button\"");
          builderContext.append(">Remove primary history without links changes</button>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
      } else {
        // The not-found text echoes the requested issueId, HTML-escaped, so the page shows which
        // id failed.
        builderContext.appendIndent();
        builderContext.append("No issue found for id  ");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueId")));
        builderContext.appendNewLine();
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the child component tree without writing markup, mirroring the choice made in
   * renderTemplate. No child is built when issue is null; otherwise VerboseEventList is built when
   * verbose is set, and DebugEventList with edit and mark passed on in every other case.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    if (!EntityOperations.equals(issue, null)) {
      if ((Boolean) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("verbose"))) {
        Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        MapSequence.<String, Object>fromMap(childTemplateParameters).put("events", EventMethods.getAbstractPersistentEventsDirect(issue));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "VerboseEventList";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          // An existing child under this name is reused with new parameters; otherwise a new one
          // attached to the current component is created. Either way it is added as a child before
          // its own tree is built.
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new VerboseEventList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          (currentTemplateComponent).addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // The standalone case uses the constructor that takes only parameters.
          childTemplateComponent = new VerboseEventList_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      } else {
        Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        MapSequence.<String, Object>fromMap(childTemplateParameters).put("events", EventMethods.getAbstractPersistentEventsDirect(issue));
        MapSequence.<String, Object>fromMap(childTemplateParameters).put("edit", (Boolean) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fine")));
        MapSequence.<String, Object>fromMap(childTemplateParameters).put("mark", (Boolean) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("mark")));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "DebugEventList";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new DebugEventList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          (currentTemplateComponent).addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new DebugEventList_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }

  /**
   * Gives the issue the next number that its project hands out, and the info message shows that
   * number. The previous number is not kept anywhere by this method.
   */
  private void resetNumberInProject() {
    checkUpdateAccess();
    // nextIssueNumber is asked of the issue's project entity, and its result is stored as a Long
    // in numberInProject.
    PrimitiveAssociationSemantics.set(issue, "numberInProject", DnqUtils.<ProjectImpl>getPersistentClassInstance(AssociationSemantics.getToOne(issue, "project"), "Project").nextIssueNumber(AssociationSemantics.getToOne(issue, "project")), Long.class);
    // The flush saves the new number before the message reads it back from the issue.
    DnqUtils.getCurrentTransientSession().flush();
    Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, "New issue id:" + PrimitiveAssociationSemantics.get(issue, "numberInProject", Long.class, null)));
  }

  /**
   * Removes duplicate events through EventRecoveryUtils. The returned list names the deleted
   * events, and an empty list means nothing was removed.
   */
  private void recoveryIssueEventSequence() {
    checkUpdateAccess();
    List<String> deleted = EventRecoveryUtils.removeEventDuplicates(issue);
    if (ListSequence.fromList(deleted).isEmpty()) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, "The event sequence has no duplicates"));
    } else {
      // Entries are joined with commas and no spaces, so entries a and b give a,b.
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, "The following event-duplicates have been deleted: " + IterableUtils.join(ListSequence.fromList(deleted), ",")));
    }
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }

  /**
   * Removes update events from the history through removeUpdateHistory, passing withLinks through
   * unchanged.
   */
  private void removeIssueSecondaryHistory(boolean withLinks) {
    checkUpdateAccess();
    List<String> deleted = EventRecoveryUtils.removeUpdateHistory(issue, withLinks);
    // An empty result gets the longer explanatory message instead of a list of deleted events.
    if (ListSequence.fromList(deleted).isEmpty()) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, "The history contains only events denoting issue creation or adding of secondary entities such as comments, attachments and work items. To remove secondary entities events, at first please remove these entities from the issue."));
    } else {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, "The following events have been deleted: " + IterableUtils.join(ListSequence.fromList(deleted), ",")));
    }
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }

  /**
   * The repairs change data, so they run only for a user who may update the application, the same
   * check that shows their buttons.
   */
  static void checkUpdateAccess() {
    // The current user is fetched from the currentUser bean and checked for ADMIN_UPDATE_APP.
    // Every caller runs this check first, so the exception aborts the handler before it touches
    // the issue.
    if (!DnqUtils.<UserImpl>getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User").hasPermission(Permission.ADMIN_UPDATE_APP, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
      throw new IllegalStateException("Access denied");
    }
  }

  /**
   * Maps a sequence type entity to a short code: ONLY_IMPORTED to IM_IM, SEQUENTIAL_IMPORTED_REAL
   * to IM_RE, LAYERED to LAYER, and any other value to RE_RE.
   */
  private String getSequenceTypePresentation(Entity sequenceType) {
    String presentation;
    if (EntityOperations.equals(sequenceType, EventSequenceTypeImpl.ONLY_IMPORTED.get())) {
      presentation = "IM_IM";
    } else if (EntityOperations.equals(sequenceType, EventSequenceTypeImpl.SEQUENTIAL_IMPORTED_REAL.get())) {
      presentation = "IM_RE";
    } else if (EntityOperations.equals(sequenceType, EventSequenceTypeImpl.LAYERED.get())) {
      presentation = "LAYER";
    } else {
      presentation = "RE_RE";
    }
    return presentation;
  }

  /**
   * Every EventSequenceType entity in query order, which forms the full option list for the
   * combobox.
   */
  private Iterable<Entity> getSequenceTypeOptions() {
    return QueryOperations.queryGetAll("EventSequenceType");
  }

  /**
   * Code for the issue's current sequence type, used both by the editor link and by the read-only
   * text.
   */
  public String getSequenceTypePresenatation() {
    return getSequenceTypePresentation(EventMethods.getEventSequenceType(issue));
  }

  /**
   * Builds a script that fills the combobox: a JavaScript array a of option objects, then a call
   * that passes a to the widget's update. from stays 0 and to equals the record count, so every
   * record is emitted once.
   */
  public String getsequenceTypeComboboxData(String prefix, final Integer skip) {
    final Iterable<Entity> records = getSequenceTypeOptions();
    final boolean remote = false;
    final int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // size, to and from are wrapped so the inner builder can change them; size starts as the
    // record count.
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;

    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        // The leading empty entry has text RE_RE and an empty id, the same code
        // getSequenceTypePresentation gives any unmatched type. The text is a non-empty constant,
        // so this entry is always written and first becomes false, and every record below is
        // preceded by a comma.
        String emptyValue = "RE_RE";
        if (emptyValue != null && emptyValue.length() > 0) {
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(emptyValue));
          builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
          first = false;
        }

        // Option text comes from getSequenceTypePresentation.
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity type) {
            return getSequenceTypePresentation(type);
          }
        };

        int count = 0;
        // Iteration starts at from, which is 0, and stops after to records or at the end of the
        // sequence.
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
        while (iter.hasNext() && count < to.value) {
          ++count;
          Entity r = iter.next();
          if (!first) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          // The option id is the entity as text from the typeConvertManager bean, escaped as a
          // JavaScript string literal like the option text.
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }
        // With four types, the loop emits four options and ends with no records left, so size and
        // to become 0 + 4 = 4 and exactSize is set. The branch that keeps size at to runs only
        // when records remain after to.
        if (iter.hasNext()) {
          size.value = to.value;
        } else {
          size.value = from.value + count;
          to.value = size.value;
          exactSize.value = true;
        }
        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The closing call looks up the global object for the sequenceTypeCombobox widget id and
        // passes it the array; the id is escaped as a string literal.
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "sequenceTypeCombobox"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    // Under an action controller, the string action parameters are converted to typed values
    // through the typeConvertManager bean: issueId to String and the four flags to boolean. If a
    // flag comes back null, onEnter later replaces it with false.
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = TemplateComponent.newParamsMap();
      MapSequence.<String, Object>fromMap(rootMap).put("issueId", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) (action.getActionParameters().get("issueId")), String.class.getName()));
      MapSequence.<String, Object>fromMap(rootMap).put("verbose", (Boolean) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) (action.getActionParameters().get("verbose")), boolean.class.getName()));
      MapSequence.<String, Object>fromMap(rootMap).put("repair", (Boolean) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) (action.getActionParameters().get("repair")), boolean.class.getName()));
      MapSequence.<String, Object>fromMap(rootMap).put("fine", (Boolean) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) (action.getActionParameters().get("fine")), boolean.class.getName()));
      MapSequence.<String, Object>fromMap(rootMap).put("mark", (Boolean) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) (action.getActionParameters().get("mark")), boolean.class.getName()));
      return rootMap;
    }
    // Without a controller, the parameters come from the superclass.
    return super.initTemplateParameters();
  }
}
