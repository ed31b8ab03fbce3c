package jetbrains.charisma.main;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * The program's settings, read from one place: a Java system property of the given name, or else the
 * same key in the optional settings file (a .properties file) that the system property
 * {@value #SETTINGS_FILE_PROPERTY} names. System properties win over the file.
 */
public final class ConfigurationParameter {
  public static final String SETTINGS_FILE_PROPERTY = "youtrack.settings";

  private static String loadedFrom;
  private static Properties fileSettings = new Properties();

  private ConfigurationParameter() {
  }

  /**
   * Returns the setting's value, or null when it is set nowhere (also for a null name).
   */
  public static String getParameter(String name) {
    if (name == null) {
      return null;
    }
    String value = System.getProperty(name);
    // Only a null system property falls through to the file; any set value wins, including an
    // empty one.
    return value != null ? value : fileSettings().getProperty(name);
  }

  /**
   * The settings file is read once and again only when the system property names another file. A
   * named file that cannot be read is a configuration error and fails loudly.
   */
  private static synchronized Properties fileSettings() {
    // The property is read on every call, so naming another file makes the next call load it.
    String file = System.getProperty(SETTINGS_FILE_PROPERTY);
    if (file == null) {
      // With no file named, the result is a fresh empty set. The last loaded file is kept, so
      // naming it again does not reread it.
      return new Properties();
    }
    if (!file.equals(loadedFrom)) {
      Properties properties = new Properties();
      try (Reader reader = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)) {
        properties.load(reader);
      } catch (IOException e) {
        throw new UncheckedIOException("Cannot read the settings file " + file + " named by -D" + SETTINGS_FILE_PROPERTY, e);
      }
      // Assigned only after a full load. A failed read leaves the previous settings and file name
      // in place, and the next call tries again.
      fileSettings = properties;
      loadedFrom = file;
    }
    return fileSettings;
  }
}
