package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import jetbrains.exodus.entitystore.Entity;

/**
 * Responses of the administration REST resources.
 */
public class ResponseUtil {
  /**
   * Static methods only.
   */
  private ResponseUtil() {
  }

  /**
   * Deletes the entity (in the request's transaction) and answers 200; a missing entity is 404.
   */
  public static Response deleted(Entity entity) {
    // Checked first, so nothing is removed and the caller gets 404.
    if (entity == null) {
      throw new WebApplicationException(Response.Status.NOT_FOUND);
    }
    EntityOperations.remove(entity);
    // 200 with an empty body.
    return Response.ok().build();
  }
}
