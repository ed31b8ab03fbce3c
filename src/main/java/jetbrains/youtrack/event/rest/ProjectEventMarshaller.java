/*
 * Turns project events into a ProjectChange for the current format, and into a compatible field
 * through the inherited marshallCompat. That method reads the two presentation hooks below, which
 * are overridden to give the short name of the first removed or added Project link.
 */
package jetbrains.youtrack.event.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.events.Event;

import org.jetbrains.annotations.Nullable;

public class ProjectEventMarshaller extends SimplePropertyEventMarshaller {

  @Override
  public Change marshall(Event e) {
    return new ProjectChange(e);
  }

  @Override
  @Nullable
  public String getOldValuePresentation(Event e) {
    // Repeats the lookup in ProjectChange, so both formats report the same name only while the two
    // stay identical.
    return (String) PrimitiveAssociationSemantics.get(DnqUtils.cast(QueryOperations.getFirst(e.getRemovedLinks()), "Project"), "shortName", String.class, null);
  }

  @Override
  @Nullable
  public String getNewValuePresentation(Event e) {
    return (String) PrimitiveAssociationSemantics.get(DnqUtils.cast(QueryOperations.getFirst(e.getAddedLinks()), "Project"), "shortName", String.class, null);
  }
}
