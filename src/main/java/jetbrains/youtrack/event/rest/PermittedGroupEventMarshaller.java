/*
 * Marshals permitted-group events. marshall delegates to PermittedGroupChange, which keeps only
 * the first group on each side. marshallCompat lists every removed and added entity by display
 * string in a ChangeField keyed by the member name. Users are shown by their visible name, and any
 * other entity is read as a UserGroup name. Invalid XML characters are stripped from every string.
 */
package jetbrains.youtrack.event.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.rest.RestUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class PermittedGroupEventMarshaller extends AbstractEventMarshaller {
  public PermittedGroupEventMarshaller() {
  }

  @Override
  public Change marshall(jetbrains.youtrack.api.events.Event e) {
    return new PermittedGroupChange(e);
  }

  @Override
  public CompatibleField marshallCompat(jetbrains.youtrack.api.events.Event e) {
    // Unlike PermittedGroupChange, this keeps all removed and added entities, in event order.
    return new ChangeField(e.getMemberName(), Sequence.fromIterable(e.getRemovedLinks()).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return getEntityPresentation(it);
      }
    }).toListSequence(), Sequence.fromIterable(e.getAddedLinks()).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return getEntityPresentation(it);
      }
    }).toListSequence());
  }

  private String getEntityPresentation(Entity entity) {
    String name;
    // Any entity that is not a User is cast to UserGroup, which falls back to the localized
    // all-users group name.
    if (DnqUtils._instanceOf(entity, "User")) {
      name = ((UserImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(entity, "User"), "User")).getVisibleName(DnqUtils.cast(entity, "User"));
    } else {
      name = (String) PrimitiveAssociationSemantics.get(DnqUtils.cast(entity, "UserGroup"), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
    }
    // Stripping keeps user-entered names from breaking the XML response.
    return RestUtil.removeInvalidXmlChars(name);
  }
}
