/*
 * Hands out an event-source ticket for one issue. After the sign-in and read checks, the bean
 * named issueListenerContainer creates the ticket for the issue and the signed-in user. The ticket
 * is returned as a one-entry JSON map.
 */
package jetbrains.charisma.rest;

import java.util.Collections;
import java.util.Map;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.events.IssueSubscriptionContainer;
import jetbrains.youtrack.core.security.Operation;

/**
 * Live updates of an issue: GET /api/issues/{issue}/subscription answers {"ticket": ...}, a ticket
 * of the signed-in user (who may read the issue) that opens the issue's event stream
 * (GET /eventSource/{ticket}).
 */
@Path("/api/issues/{issue}/subscription")
@Transactional
public class IssueSubscriptionResource implements Resource {
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Map<String, String> get(@Transformer("issueById") @PathParam("issue") Entity issue) {
    // The sign-in check runs first, so a request without a user gets 401 even for a missing or
    // hidden issue. Past it, a missing issue gets 404 and a hidden one 403.
    IsLoggedInSecurityConstraint.check();
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.READ);
    IssueSubscriptionContainer container = (IssueSubscriptionContainer) ServiceLocator.getBean("issueListenerContainer");
    // loggedInUser is not null here because the check above passed.
    return Collections.singletonMap("ticket", container.createEventSourceTicket((TransientEntity) issue, (TransientEntity) RestSecurity.loggedInUser()));
  }
}
