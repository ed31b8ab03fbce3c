/*
 * Builds the issue history page in two steps. createAction wraps the request's id value in an
 * Action. Later, the Action's createTemplateComponent resolves the issue, checks read access, and
 * nests the EventsList template inside the "Page" layout. Returning null instead of a component is
 * the path for issues that cannot be shown.
 */
package jetbrains.youtrack.event.plugin;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;

import webr.framework.textBuilder.TBuilderContext;

/**
 * Request controller for the "EventsList" page: the history list of one issue, named by its id
 * ("issue" parameter or the id part: /page/EventsList?issue=DEMO-1 or /page/EventsList/DEMO-1),
 * in a plain layout; only for a user who may read the issue.
 */
public class EventsList_RootHtmlTemplateController extends RootTemplateController {
  public EventsList_RootHtmlTemplateController() {
    super("EventsList");
  }

  public ActionController createAction(String idParameterValue, String windowId) {
    // The id part of the URL is filed under "issue", the same name the Action reads back.
    return new Action(windowId, this, new IdParameter("issue", idParameterValue));
  }

  private static class Action extends TemplateActionController {
    Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("EventsList", windowId, actionFactory, true);
      setIdParameter(idParameter);
    }

    /**
     * Lists "issue" as the only parameter the action reads, which matches the IdParameter name.
     */
    protected String[] getActionParameterNames() {
      return new String[]{"issue"};
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String id = (String) getActionParameters().get("issue");
      Entity issue = IssueImpl.fromId(id);
      // An unknown id and a denied read both end in the same null result, so callers cannot tell
      // them apart. Access is checked through the persistent class registered for the issue's own
      // entity type.
      if (issue == null || !DnqUtils.<IssueImpl>getPersistentClassInstance(issue, "Issue").isAccessible(Operation.READ, issue)) {
        return null;
      }
      Map<String, Object> layoutParameters = TemplateComponent.newParamsMap();
      // Uses the id exactly as requested, for example "History of DEMO-1".
      layoutParameters.put("title", "History of " + id);
      LayoutComponent layout = new LayoutComponent(this, "Page", layoutParameters);
      Map<String, Object> parameters = TemplateComponent.newParamsMap();
      parameters.put("issue", issue);
      // The nested template receives the resolved issue entity, not the id string.
      layout.setNestedTemplateComponent(new EventsList_HtmlTemplateFactory().create(layout, "EventsList", parameters));
      return layout;
    }
  }
}
