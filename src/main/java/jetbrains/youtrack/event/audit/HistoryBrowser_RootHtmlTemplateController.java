/*
 * Entry point for the HistoryBrowser page, built the same way as the EventBrowser one: each
 * request gets a transactional Action that nests the page component in the SmartAdmin layout and
 * returns the layout. Unlike that page, it takes an id, wrapping the incoming value in an issueId
 * parameter. It also declares issueId, verbose, repair, fine and mark as action parameters. When
 * the page denies access, the requested URL with its query string is saved and null is returned
 * instead of a component.
 */
package jetbrains.youtrack.event.audit;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import jetbrains.charisma.smartadmin.common.SmartAdmin_LayoutComponent;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.BaseApplication;
import webr.framework.textBuilder.TBuilderContext;

public class HistoryBrowser_RootHtmlTemplateController extends RootTemplateController {
  public HistoryBrowser_RootHtmlTemplateController() {
    super("HistoryBrowser");
  }

  public ActionController createAction(final String idParameterValue, String windowId) {
    // The incoming id value is passed through unchanged under the name issueId.
    final IdParameter idParameter = new IdParameter("issueId", idParameterValue);
    return new HistoryBrowser_RootHtmlTemplateController.Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {
    public Action(final String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("HistoryBrowser", windowId, actionFactory, transactional);
      this.setIdParameter(idParameter);
    }

    protected String[] getActionParameterNames() {
      // issueId appears both here and as the id parameter, so the page can get it either way.
      return new String[]{"issueId", "verbose", "repair", "fine", "mark"};
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "HistoryBrowser";
      // The first letter is upper-cased.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      // The layout and the page share this map, as in the EventBrowser controller.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());

      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());

      builderContext.setCurrentLayoutName("SmartAdmin");

      TemplateComponent templateComponent;
      // The page is given this action and a null parameter map, so its parameters come from the
      // action rather than from the caller.
      templateComponent = new HistoryBrowser_RootHtmlTemplateComponent(
        this,
        layoutComponent,
        rootTemplateName,
        null
      );

      layoutComponent.setNestedTemplateComponent(templateComponent);

      templateComponent.setRefName(rootTemplateName);

      // The page becomes the current component before its parameters are filled and access is
      // checked.
      builderContext.pushCurrentTemplateComponent(templateComponent);

      templateComponent.fillTemplateParameters(templateParameters, builderContext);

      if (!templateComponent.hasAccess(builderContext)) {
        String queryString = BaseApplication.getRequest().getQueryString();
        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append(queryString != null ? "?" + queryString : "").toString());
        return null;
      }

      builderContext.popCurrentTemplateComponent();

      // The layout is returned, and rendering reaches the page through it as its nested component.
      return layoutComponent;
    }
  }
}
