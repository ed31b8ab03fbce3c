/*
 * Entry point for the EventBrowser page: each request gets an Action that builds the page inside
 * the SmartAdmin layout. The action declares debug and repair as its parameters, which the page
 * component reads by name. createTemplateComponent sets the current template and layout names,
 * nests the page in the layout, and makes the page current while its parameters are filled and
 * access is checked. It returns the layout, or null after saving the requested URL when access is
 * denied.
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

public class EventBrowser_RootHtmlTemplateController extends RootTemplateController {
  public EventBrowser_RootHtmlTemplateController() {
    super("EventBrowser");
  }

  public ActionController createAction(final String idParameterValue, String windowId) {
    // The page takes no id, so the incoming id value is ignored and a null IdParameter is set; the
    // action is created as transactional.
    final IdParameter idParameter = null;
    return new EventBrowser_RootHtmlTemplateController.Action(windowId, this, idParameter, true);
  }

  private static class Action extends TemplateActionController {
    public Action(final String windowId, ActionFactory actionFactory, IdParameter idParameter, boolean transactional) {
      super("EventBrowser", windowId, actionFactory, transactional);
      this.setIdParameter(idParameter);
    }

    protected String[] getActionParameterNames() {
      // The page component's initTemplateParameters reads both names from this action's
      // parameters.
      return new String[]{"debug", "repair"};
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "EventBrowser";
      // The first letter is upper-cased.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase() + StringUtils.substring(rootTemplateName, 1);
      builderContext.setCurrentTemplateName(rootTemplateName);
      // The layout receives this map, and the page later fills the same map in
      // fillTemplateParameters.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());

      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());

      builderContext.setCurrentLayoutName("SmartAdmin");

      TemplateComponent templateComponent;
      // Passing this action sends the page's initTemplateParameters down its action branch, and
      // the null map leaves the parameters to that method.
      templateComponent = new EventBrowser_RootHtmlTemplateComponent(
        this,
        layoutComponent,
        rootTemplateName,
        null
      );

      layoutComponent.setNestedTemplateComponent(templateComponent);

      templateComponent.setRefName(rootTemplateName);

      // The page is pushed so that parameter filling and the access check see it as the current
      // component.
      builderContext.pushCurrentTemplateComponent(templateComponent);

      templateComponent.fillTemplateParameters(templateParameters, builderContext);

      if (!templateComponent.hasAccess(builderContext)) {
        String queryString = BaseApplication.getRequest().getQueryString();
        ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(BaseApplication.getRequest().getRequestURL().append(queryString != null ? "?" + queryString : "").toString());
        return null;
      }

      builderContext.popCurrentTemplateComponent();

      // The layout is returned rather than the page, so rendering starts at the layout and reaches
      // the page as its nested component.
      return layoutComponent;
    }
  }
}
