/*
 * Exposes event data over REST under /event: the event history of one issue, a paged admin feed of
 * events, raw persistent-event dumps for debugging, and deletion of an event entity. Every handler
 * first requires a logged-in user, then applies a second check before delegating. That check is
 * issue read access or admin read/write. The work is handed to EventsRestUtils, EventMethods or
 * ResponseUtil.
 */
package jetbrains.youtrack.event.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import jetbrains.charisma.rest.HasAdminReadSecurityConstraint;
import jetbrains.charisma.rest.HasAdminWriteSecurityConstraint;
import jetbrains.charisma.rest.IsIssueAccessibleSecurityConstraint;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.smartadmin.rest.ResponseUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.event.persistent.EventMethods;

@Path("/event")
@Produces(value = {"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional
public class EventResource implements Resource {
  // The "issueById" transformer resolves the path id to an entity. The login check runs first,
  // then PRIVATE_READ access on that issue, and only then are the events built.
  @GET
  @Path("/issueEvents/{issue}")
  @Produces(value = "application/json")
  public List<IssueEvent> get_IssueEventsIssue(@Transformer(value = "issueById") @PathParam("issue") final Entity issue) {
    IsLoggedInSecurityConstraint.check();
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.PRIVATE_READ);

    return EventsRestUtils.eventsFor(issue);
  }

  // Needs admin read rights. All three query parameters are optional, and findEvents supplies the
  // defaults: start at id 0, return at most 100 events, and use the non-compact form.
  @GET
  @Produces(value = "application/json")
  public List<Event> get(@QueryParam(value = "from") final Long from, @QueryParam(value = "maxResults") final Integer maxResults, @QueryParam(value = "compact") final Boolean compact) {
    IsLoggedInSecurityConstraint.check();
    HasAdminReadSecurityConstraint.check();
    return EventsRestUtils.findEvents(from, maxResults, compact);
  }

  // Returns null, not an empty list, when the issue resolves to null. Otherwise it builds one
  // DebugEvent per persistent event of the issue, in the order getPersistentEventsDirect yields
  // them.
  @GET
  @Path("/debug/{issue}")
  @Produces(value = "application/json")
  public List<DebugEvent> get_DebugIssue(@Transformer(value = "issueById") @PathParam("issue") final Entity issue) {
    IsLoggedInSecurityConstraint.check();
    HasAdminReadSecurityConstraint.check();
    return (EntityOperations.equals(issue, null) ? null : Sequence.<Entity>fromIterable(EventMethods.getPersistentEventsDirect(issue, null)).select(new ISelector<Entity, DebugEvent>() {
      public DebugEvent select(Entity pe) {
        return new DebugEvent(pe);
      }
    }).toListSequence());
  }

  // Deleting needs admin write rights, while the read endpoints need only admin read.
  // ResponseUtil.deleted builds the response for the resolved entity.
  @DELETE
  @Path("/{event}")
  public Response delete_Event(@Transformer(value = "entityById") @PathParam("event") Entity event) {
    IsLoggedInSecurityConstraint.check();
    HasAdminWriteSecurityConstraint.check();
    return ResponseUtil.deleted(event);
  }
}
