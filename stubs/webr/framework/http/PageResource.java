/*
 * Stand-in for the maker's web framework (webr): the Jersey resource that serves root pages.
 *   GET  page/{template}[/{id}]?name=value...  builds the page of the registered root controller
 *        (TemplateRegistry) in a transaction and answers its HTML; 403 when the user may not see
 *        it, 303 when the page redirects.
 *   POST page/{template}/action  (form: w = window id, cn = element, ev = click|enter|change|Load,
 *        p0.. = element values, input values by name, ...) rebuilds the window's component tree,
 *        runs the element's handler in a transaction and answers a JSON array of commands:
 *        {type: info|error, text}, {type: refresh, id, html}, {type: eval, text}, {type: redirect, text}.
 * A window (the component tree of one page view, with its state) is kept in memory for later
 * actions; the 500 most recently used are kept.
 */
package webr.framework.http;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import jetbrains.mps.webr.runtime.requestProcessor.CommandResponse;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.RedirectException;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import webr.framework.controller.ActionContext;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

@Path("page")
public class PageResource {
  private static final String HTML = "text/html;charset=UTF-8";
  private static final String JSON = "application/json;charset=UTF-8";

  private static final class Window {
    final String template;
    final TemplateActionController action;
    final TemplateComponent top;

    Window(String template, TemplateActionController action, TemplateComponent top) {
      this.template = template;
      this.action = action;
      this.top = top;
    }
  }

  private static final Map<String, Window> WINDOWS = new LinkedHashMap<String, Window>(16, 0.75f, true) {
    @Override
    protected boolean removeEldestEntry(Map.Entry<String, Window> eldest) {
      return size() > 500;
    }
  };

  @Context
  private UriInfo uriInfo;

  @GET
  @Path("{template}")
  public Response page(@PathParam("template") String template) throws Exception {
    return render(template, null);
  }

  @GET
  @Path("{template}/{id}")
  public Response page(@PathParam("template") String template, @PathParam("id") String id) throws Exception {
    return render(template, id);
  }

  private Response render(String template, String id) throws Exception {
    RootTemplateController controller = TemplateRegistry.get(template);
    if (controller == null) {
      return Response.status(404).type(HTML).entity(simplePage("Not found", "No page " + template)).build();
    }
    String windowId = UUID.randomUUID().toString();
    ActionController created = controller.createAction(id, windowId);
    if (!(created instanceof TemplateActionController)) {
      throw new IllegalStateException("Page " + template + " has no template controller");
    }
    TemplateActionController action = (TemplateActionController) created;
    Map<String, String> query = new HashMap<>();
    uriInfo.getQueryParameters().forEach((k, v) -> query.put(k, v.isEmpty() ? null : v.get(0)));
    action.setRequestParameters(query);
    try {
      return Transactions.run(action.isTransactional(), () -> {
        TBuilderContext builderContext = new TBuilderContext();
        TemplateComponent top = action.createTemplateComponent(builderContext);
        if (top == null) {
          return Response.status(403).type(HTML).entity(simplePage("Access denied", "You may not see this page.")).build();
        }
        TemplateComponent.buildTemplateComponent(top, builderContext);
        synchronized (WINDOWS) {
          WINDOWS.put(windowId, new Window(template, action, top));
        }
        return Response.ok(builderContext.toString(), HTML).header("Cache-Control", "no-store").build();
      });
    } catch (RedirectException e) {
      return Response.seeOther(URI.create(e.getUri())).build();
    }
  }

  @POST
  @Path("{template}/action")
  @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
  public Response action(@PathParam("template") String template, MultivaluedMap<String, String> form) {
    Window window;
    synchronized (WINDOWS) {
      window = WINDOWS.get(form.getFirst("w"));
    }
    if (window == null || !window.template.equals(template)) {
      return json(command(CommandResponse.ERROR, "text", "This page has expired; reload it."));
    }
    Map<String, String> parameters = new HashMap<>();
    form.forEach((k, v) -> parameters.put(k, v.isEmpty() ? null : v.get(0)));
    synchronized (window) {
      ActionContext action = new ActionContext(parameters);
      ActionContext.set(action);
      try {
        return json(Transactions.run(window.action.isTransactional(), () -> handle(window, action)));
      } catch (RedirectException e) {
        return json(command(CommandResponse.REDIRECT, "text", e.getUri()));
      } catch (Exception e) {
        String message = e.getMessage() != null ? e.getMessage() : e.toString();
        org.slf4j.LoggerFactory.getLogger(PageResource.class).warn("Page action failed: " + message, e instanceof ActionRefused ? null : e);
        return json(command(CommandResponse.ERROR, "text", message));
      } finally {
        ActionContext.set(null);
      }
    }
  }

  private static String handle(Window window, ActionContext action) {
    TemplateComponent.buildComponentTree(window.top, new TBuilderContext(false));
    TemplateComponent root = window.top instanceof LayoutComponent ? ((LayoutComponent) window.top).getNestedTemplateComponent() : window.top;
    if (root != null && !root.hasAccess(new TBuilderContext(false))) {
      throw new ActionRefused("Access denied");
    }
    String cn = action.getParameter("cn");
    String ev = action.getParameter("ev");
    int dot = cn == null ? -1 : cn.lastIndexOf('.');
    TemplateComponent component = dot < 0 ? null : TemplateComponent.findByPath(window.top, cn.substring(0, dot));
    TemplateEventHandler handler = component == null ? null : component.getEventHandler(cn + ":" + ev);
    if (handler == null && component != null && "click".equals(ev)) {
      handler = component.getEventHandler(component.getEventPath("methodCall_" + cn.substring(dot + 1)));
    }
    if (handler == null) {
      throw new ActionRefused("No handler for " + ev + " on " + cn);
    }
    handler.handle();
    List<String> commands = new ArrayList<>();
    List<TemplateComponent> refreshed = new ArrayList<>();
    for (CommandResponse r : action.getResponses()) {
      if (CommandResponse.REFRESH.equals(r.getType())) {
        if (refreshed.contains(r.getComponent())) {
          continue;
        }
        refreshed.add(r.getComponent());
        TBuilderContext builderContext = new TBuilderContext();
        TemplateComponent.buildTemplateComponent(r.getComponent(), builderContext);
        commands.add(command(r.getType(), "id", r.getComponent().getRefreshElementId(), "html", builderContext.toString()));
      } else {
        commands.add(command(r.getType(), "text", r.getText()));
      }
    }
    return "[" + String.join(",", commands) + "]";
  }

  private static final class ActionRefused extends RuntimeException {
    ActionRefused(String message) {
      super(message);
    }
  }

  private static Response json(String body) {
    return Response.ok(body.startsWith("[") ? body : "[" + body + "]", JSON).header("Cache-Control", "no-store").build();
  }

  private static String command(String type, String... keyValues) {
    StringBuilder sb = new StringBuilder("{\"type\":").append(quote(type));
    for (int i = 0; i + 1 < keyValues.length; i += 2) {
      sb.append(',').append(quote(keyValues[i])).append(':').append(quote(keyValues[i + 1]));
    }
    return sb.append('}').toString();
  }

  private static String quote(String s) {
    if (s == null) {
      return "null";
    }
    StringBuilder sb = new StringBuilder("\"");
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '"' || c == '\\') {
        sb.append('\\').append(c);
      } else if (c < 0x20 || c == '\u2028' || c == '\u2029') {
        sb.append(String.format("\\u%04x", (int) c));
      } else {
        sb.append(c);
      }
    }
    return sb.append('"').toString();
  }

  private static String simplePage(String title, String text) {
    return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"/><title>" + HtmlStringUtil.html(title) + "</title></head><body><p>"
        + HtmlStringUtil.html(text) + "</p></body></html>";
  }
}
