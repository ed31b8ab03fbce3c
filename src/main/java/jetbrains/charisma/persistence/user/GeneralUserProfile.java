package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import org.joda.time.DateTimeZone;

import java.util.Locale;

/** A user's general settings: properties "timeZone" (a zone id) and "locale" (a language tag) of the user. */
public class GeneralUserProfile {
  private final Entity user;

  public GeneralUserProfile(Entity user) {
    this.user = user;
  }

  /** The user's zone, else the application's. */
  public DateTimeZone getTimeZone() {
    String zone = user == null ? null : (String) PrimitiveAssociationSemantics.get(user, "timeZone", String.class, null);
    if (zone == null) {
      // The application's property is "timezone", while the user's is "timeZone".
      zone = (String) PrimitiveAssociationSemantics.get(ApplicationMetaDataImpl.get(), "timezone", String.class, "UTC");
    }
    // forID throws on an unknown zone id.
    return DateTimeZone.forID(zone);
  }

  public Locale getLocale() {
    String tag = user == null ? null : (String) PrimitiveAssociationSemantics.get(user, "locale", String.class, null);
    // No user or no stored locale gives English.
    return tag == null ? Locale.ENGLISH : Locale.forLanguageTag(tag);
  }
}
