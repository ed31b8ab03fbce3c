/*
 * Decides whether an event on a custom field is visible. The constructor resolves the
 * project-level field that matches the event, and isVisible then consults that field's read
 * access.
 */
package jetbrains.youtrack.event.security;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.api.events.EventCategory;
import jetbrains.youtrack.api.events.ProxyEventAdapter;

public class CustomFieldProxyEvent extends ProxyEventAdapter {
  private Entity projectField;

  public CustomFieldProxyEvent(final Event event, final EventCategory category) {
    super(event, category);
    // The event's member name is used as the prototype id. The first entry in the project's
    // "fields" link whose "prototype" equals that prototype is stored, or null if none matches.
    final Entity prototype = AbstractCustomFieldPrototypeImpl.findById(event.getMemberName());
    projectField = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(getProject(), "fields"),
        "ProjectCustomField", new LinkEqual("prototype", prototype)));
  }

  public boolean isVisible() {
    // When no project field matched, the event stays visible. Otherwise the project field's
    // read-access check decides.
    return EntityOperations.equals(projectField, null) ? true :
        ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(projectField, "ProjectCustomField")).isReadAccessible(projectField);
  }
}
