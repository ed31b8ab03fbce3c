/*
 * Marshals tag events. marshall delegates to TagChange, and marshallCompat builds a ChangeField
 * named after the event's member, with the names of all removed tags as old values and all added
 * tags as new values.
 */
package jetbrains.youtrack.event.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

public class TagEventMarshaller extends AbstractEventMarshaller {

  @Override
  public Change marshall(Event e) {
    return new TagChange(e);
  }

  @Override
  public CompatibleField marshallCompat(final Event e) {
    // Removed links come first as old values and added links second as new values, in the same
    // order SimplePropertyEventMarshaller uses. The name lookup copies TagChange's, so a change to
    // one belongs in the other.
    return new ChangeField(e.getMemberName(), Sequence.<Entity>fromIterable(e.getRemovedLinks()).<String>select(new ISelector<Entity, String>() {

      public String select(Entity it) {
        return (String) PrimitiveAssociationSemantics.get(DnqUtils.<Entity>cast(it, "IssueTag"), "name", String.class, IssueFolderImpl.getNullName());
      }

    }).toListSequence(), Sequence.<Entity>fromIterable(e.getAddedLinks()).<String>select(new ISelector<Entity, String>() {

      public String select(Entity it) {
        return (String) PrimitiveAssociationSemantics.get(DnqUtils.<Entity>cast(it, "IssueTag"), "name", String.class, IssueFolderImpl.getNullName());
      }

    }).toListSequence());
  }

}
