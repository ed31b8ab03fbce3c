/*
 * Turns an event on a legacy custom field into either a LegacyChange or a compat ChangeField. In
 * both forms, each removed and added linked entity becomes its display string through the
 * category's getVal, which also receives the category's null-value presentation. The two methods
 * produce the same strings and differ only in the wrapper type.
 */
package jetbrains.youtrack.event.rest;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.youtrack.event.category.ILegacyCustomFieldCategory;

public class LegacyCustomFieldEventMarshaller extends AbstractEventMarshaller {
  public LegacyCustomFieldEventMarshaller() {
  }

  @Override
  public Change marshall(jetbrains.youtrack.api.events.Event e) {
    // getCategory must return an ILegacyCustomFieldCategory here, or the cast fails.
    final ILegacyCustomFieldCategory cat = (ILegacyCustomFieldCategory) getCategory();
    final String nullValue = cat.getNullValuePresentation();
    // The select calls are lazy; the mapping runs when LegacyChange copies the values into its
    // lists.
    return new LegacyChange(e, Sequence.fromIterable(e.getRemovedLinks()).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return cat.getVal(it, nullValue);
      }
    }), Sequence.fromIterable(e.getAddedLinks()).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return cat.getVal(it, nullValue);
      }
    }));
  }

  @Override
  public CompatibleField marshallCompat(jetbrains.youtrack.api.events.Event e) {
    final ILegacyCustomFieldCategory cat = (ILegacyCustomFieldCategory) getCategory();
    final String nullValue = cat.getNullValuePresentation();
    // The compat form is keyed by the event's member name, and its values are mapped the same way
    // as in marshall.
    return new ChangeField(e.getMemberName(), Sequence.fromIterable(e.getRemovedLinks()).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return cat.getVal(it, nullValue);
      }
    }), Sequence.fromIterable(e.getAddedLinks()).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return cat.getVal(it, nullValue);
      }
    }));
  }
}
