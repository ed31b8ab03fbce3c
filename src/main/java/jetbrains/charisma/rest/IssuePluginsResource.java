package jetbrains.charisma.rest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import jetbrains.charisma.persistent.Issue;
import jetbrains.charisma.plugin.PluginResource;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.gaprest.db.XodusDatabase;

/**
 * Serves the issue plugins: GET /api/issues/{issue}/{plugin} answers, as JSON, what the
 * PluginResource bean with that path gives for the issue (e.g. .../activities). When the plugin
 * gives a sub-resource (an object with a @GET method), that method's result is the answer. Needs a
 * signed-in user who may read the issue. (A plain resource method rather than a sub-resource
 * locator, so that it runs inside the request's transaction and after the sign-in.)
 */
@Path("/api/issues")
@Transactional
public class IssuePluginsResource implements Resource {
  public IssuePluginsResource() {
  }

  @GET
  @Path("/{issue}/{plugin}")
  @Produces(MediaType.APPLICATION_JSON)
  @SuppressWarnings("unchecked")
  public Object get(@Transformer("issueById") @PathParam("issue") Entity issue, @PathParam("plugin") String path) throws Exception {
    // The login check comes first, so the guest gets 401 before any 404 or 403.
    IsLoggedInSecurityConstraint.check();
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
    // The path alone chooses the plugin, and the cast assumes it serves issues.
    PluginResource<Issue> plugin = (PluginResource<Issue>) ((IssuePlugins) ServiceLocator.getBean("issuePlugins")).find(path);
    if (plugin == null) {
      throw new NotFoundException("No issue resource " + path);
    }
    // The plugin gets the entity wrapped as the Issue type, not the raw entity.
    Object result = plugin.invoke(XodusDatabase.wrap(Issue.class, issue));
    // getMethods includes inherited public methods and returns them in no set order, so with
    // several no-argument @GET methods the one used is not fixed.
    for (Method method : result.getClass().getMethods()) {
      if (method.isAnnotationPresent(GET.class) && method.getParameterCount() == 0) {
        try {
          return method.invoke(result);
        } catch (InvocationTargetException e) {
          // The method's own exception is rethrown, so a WebApplicationException keeps its status.
          // A cause that is not an Exception stays wrapped.
          throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
      }
    }
    // A result without a @GET method is the answer as it is.
    return result;
  }
}
