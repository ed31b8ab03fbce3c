/*
 * Stand-in for the maker's web framework (webr): Jersey listener that, for every request, makes
 * the request visible through BaseApplication.getRequest(), and runs a request to a resource
 * marked @Transactional (class or method) in a transaction of the store (see Transactions): from
 * after the request filters, through parameter conversion and the method, until the answer is
 * written; committed unless an exception occurred.
 */
package webr.framework.http;

import java.lang.reflect.Method;

import javax.ws.rs.ext.Provider;

import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.model.Invocable;
import org.glassfish.jersey.server.model.ResourceMethod;
import org.glassfish.jersey.server.monitoring.ApplicationEvent;
import org.glassfish.jersey.server.monitoring.ApplicationEventListener;
import org.glassfish.jersey.server.monitoring.RequestEvent;
import org.glassfish.jersey.server.monitoring.RequestEventListener;

import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import webr.framework.controller.BaseApplication;
import webr.framework.controller.WebRequest;

@Provider
public class RequestListener implements ApplicationEventListener {
  @Override
  public void onEvent(ApplicationEvent event) {
  }

  @Override
  public RequestEventListener onRequest(RequestEvent requestEvent) {
    return new RequestEventListener() {
      private Transactions.Hook hook; // set while a transaction is open
      private boolean failed;

      @Override
      public void onEvent(RequestEvent event) {
        switch (event.getType()) {
          case MATCHING_START:
            BaseApplication.setRequest(toWebRequest(event.getContainerRequest()));
            break;
          case REQUEST_FILTERED:
          case RESOURCE_METHOD_START:
            if (hook == null && isTransactional(event.getUriInfo().getMatchedResourceMethod())) {
              Transactions.Hook h = Transactions.getHook();
              if (h != null) {
                h.begin();
                hook = h;
              }
            }
            break;
          case ON_EXCEPTION:
            failed = true;
            break;
          case RESP_FILTERS_START:
            // An answer without a body (e.g. a DELETE) is committed before the client gets it, so
            // the client's next request sees the change.
            if (hook != null && !event.getContainerResponse().hasEntity()) {
              Transactions.Hook h = hook;
              hook = null;
              h.end(!failed);
            }
            break;
          case FINISHED:
            try {
              if (hook != null) {
                Transactions.Hook h = hook;
                hook = null;
                h.end(!failed && event.isSuccess());
              }
            } finally {
              BaseApplication.setRequest(null);
            }
            break;
          default:
        }
      }
    };
  }

  static WebRequest toWebRequest(ContainerRequest request) {
    String uri = request.getRequestUri().toString();
    int q = uri.indexOf('?');
    return new WebRequest(q < 0 ? uri : uri.substring(0, q), request.getRequestUri().getRawQuery(), request.getBaseUri().getRawPath());
  }

  private static boolean isTransactional(ResourceMethod method) {
    if (method == null) {
      return false;
    }
    Invocable invocable = method.getInvocable();
    Method m = invocable.getDefinitionMethod();
    return m.isAnnotationPresent(Transactional.class) || m.getDeclaringClass().isAnnotationPresent(Transactional.class)
        || invocable.getHandler().getHandlerClass().isAnnotationPresent(Transactional.class);
  }
}
