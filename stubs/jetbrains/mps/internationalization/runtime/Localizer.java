/*
 * Stand-in for the language workbench's internationalization runtime: messages of the program's
 * own bundle (jetbrains/youtrack/api/l10n/messages*.properties on the class path), formatted with
 * java.text.MessageFormat in the current user's locale. The locale comes from a pluggable
 * provider (setLocaleProvider), English by default. The program uses an instance as the
 * "localizer" bean.
 */
package jetbrains.mps.internationalization.runtime;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.function.Supplier;
import webr.framework.textBuilder.TBuilderContext;

public class Localizer {
  public static final String BUNDLE = "jetbrains.youtrack.api.l10n.messages";

  private static volatile Supplier<Locale> localeProvider = () -> Locale.ENGLISH;

  /** Sets where the current user's locale comes from; a provider giving null means English. */
  public static void setLocaleProvider(Supplier<Locale> provider) {
    localeProvider = provider == null ? () -> Locale.ENGLISH : provider;
  }

  /** The current user's locale. */
  public Locale getLocale() {
    Locale locale = localeProvider.get();
    return locale == null ? Locale.ENGLISH : locale;
  }

  /**
   * The key's message in the current locale (falling back to the bundle's base file), with {0},
   * {1}, ... replaced by the arguments; a missing key (or bundle) gives the key itself.
   */
  public String localizedMsg(String key, Object... args) {
    Locale locale = getLocale();
    String pattern;
    try {
      ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE, locale,
          ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
      pattern = bundle.getString(key);
    } catch (MissingResourceException e) {
      return key;
    }
    return new MessageFormat(pattern, locale).format(args == null ? new Object[0] : args);
  }

  /** Appends the key's message (as localizedMsg gives it, not escaped) to the template output. */
  public void localizedMsgForTemplateContent(String key, TBuilderContext context, Object[] args) {
    context.append(localizedMsg(key, args));
  }
}
