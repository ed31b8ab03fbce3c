/*
 * Renders a visibility-group change as a comma-separated list under a localized title: removed
 * users or groups are styled as removed values, then added ones as added values.
 */
package jetbrains.youtrack.event.renderer;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.Event;

public class PermittedGroupEventRenderer extends TitleBodyEventRenderer {

  public PermittedGroupEventRenderer() {
  }

  protected String body(Event e) {
    StringBuilder sb = new StringBuilder();

    // appendBuilder always returns false, so only the very first entry across both loops is
    // written without a leading comma. For example, one removed group A and one added group B give
    // "A, B".
    boolean first = true;
    for (Entity removed : Sequence.fromIterable(e.getRemovedLinks())) {
      first = appendBuilder(sb, REMOVED, getEntityPresentation(removed), first, true);
    }
    for (Entity added : Sequence.fromIterable(e.getAddedLinks())) {
      first = appendBuilder(sb, ADDED, getEntityPresentation(added), first, true);
    }
    return sb.toString();
  }

  private String getEntityPresentation(Entity entity) {
    // A user shows its visible name. Any other entity is cast to UserGroup and shows its name,
    // with the localized all-users group name passed as the value to use when the name is absent.
    if (DnqUtils._instanceOf(entity, "User")) {
      return ((UserImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(entity, "User"), "User")).getVisibleName(DnqUtils.cast(entity, "User"));
    } else {
      return (String) PrimitiveAssociationSemantics.get(DnqUtils.cast(entity, "UserGroup"), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
    }
  }

  protected String title(Event e) {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("PermittedGroupEventRenderer.Visible_to_Group");
  }
}
