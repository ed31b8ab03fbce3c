/*
 * Base marshaller for simple property events. marshall wraps the event in a PropertyChange, and
 * marshallCompat builds a ChangeField named after the event's member from the two presentation
 * hooks. Subclasses such as ProjectEventMarshaller override only those hooks to change the text in
 * both lists.
 */
package jetbrains.youtrack.event.rest;

import java.util.Collections;

import jetbrains.charisma.rest.RestUtil;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.youtrack.api.events.Event;

import org.jetbrains.annotations.Nullable;

public class SimplePropertyEventMarshaller extends AbstractEventMarshaller {

  @Override
  public Change marshall(Event e) {
    return new PropertyChange(e);
  }

  @Override
  public CompatibleField marshallCompat(Event e) {
    String oldPresenation = getOldValuePresentation(e);
    String newPresenation = getNewValuePresentation(e);
    // A null presentation gives an empty list rather than a list holding null; for example, old
    // "Open" and new null give ["Open"] and [].
    Iterable<String> oldValues = (oldPresenation == null) ? Sequence.fromIterable(Collections.<String>emptyList()) : Sequence.singleton(RestUtil.removeInvalidXmlChars(oldPresenation));
    Iterable<String> newValues = (newPresenation == null) ? Sequence.fromIterable(Collections.<String>emptyList()) : Sequence.singleton(RestUtil.removeInvalidXmlChars(newPresenation));
    return new ChangeField(e.getMemberName(), oldValues, newValues);
  }

  @Nullable
  public String getOldValuePresentation(Event e) {
    // The hooks return raw toString text, and marshallCompat does the XML cleaning, so overriding
    // hooks need not clean their own results.
    Comparable value = e.getOldPropertyValue();
    return (value == null) ? null : value.toString();
  }

  @Nullable
  public String getNewValuePresentation(Event e) {
    Comparable value = e.getNewPropertyValue();
    return (value == null) ? null : value.toString();
  }

}
