/*
 * Declares rendering of a legacy custom field value as text, with a given placeholder for null.
 */
package jetbrains.youtrack.event.category;

import jetbrains.exodus.entitystore.Entity;

public interface ILegacyCustomFieldCategory {

  String getVal(Entity pcfValue, String nullValue);

  String getNullValuePresentation();
}
