/*
 * Stand-in for the maker's web framework (webr): converts values to and from the strings that
 * pages and addresses carry (bean "typeConvertManager"). Strings, booleans, numbers and enums are
 * built in; other types (entities) get converters that the program registers at start.
 */
package jetbrains.mps.webr.runtime.converter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class TypeConvertManager {
  private static final Map<Class<?>, Function<Object, String>> TO_STRING = new ConcurrentHashMap<>();
  private static final Map<Class<?>, Function<String, Object>> FROM_STRING = new ConcurrentHashMap<>();

  /** Registers how values of type (and its subtypes) become strings and come back. */
  public static void register(Class<?> type, Function<Object, String> toString, Function<String, Object> fromString) {
    TO_STRING.put(type, toString);
    FROM_STRING.put(type, fromString);
  }

  /** null gives "". */
  public String toString(Object value) {
    if (value == null) {
      return "";
    }
    if (value instanceof String) {
      return (String) value;
    }
    if (value instanceof Enum) {
      return ((Enum<?>) value).name();
    }
    for (Map.Entry<Class<?>, Function<Object, String>> e : TO_STRING.entrySet()) {
      if (e.getKey().isInstance(value)) {
        return e.getValue().apply(value);
      }
    }
    return String.valueOf(value);
  }

  /** The value of text as the named class (primitive names allowed); null text gives null, "" gives null for non-strings. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public Object fromString(String text, String className) {
    if (text == null) {
      return null;
    }
    switch (className) {
      case "java.lang.String": return text;
      case "boolean": case "java.lang.Boolean": return text.isEmpty() ? null : Boolean.valueOf(text.trim());
      case "int": case "java.lang.Integer": return text.isEmpty() ? null : Integer.valueOf(text.trim());
      case "long": case "java.lang.Long": return text.isEmpty() ? null : Long.valueOf(text.trim());
      case "double": case "java.lang.Double": return text.isEmpty() ? null : Double.valueOf(text.trim());
      default:
    }
    if (text.isEmpty()) {
      return null;
    }
    Class<?> type;
    try {
      type = Class.forName(className, false, TypeConvertManager.class.getClassLoader());
    } catch (ClassNotFoundException e) {
      throw new IllegalArgumentException("Unknown type " + className, e);
    }
    if (type.isEnum()) {
      return Enum.valueOf((Class) type, text);
    }
    for (Map.Entry<Class<?>, Function<String, Object>> e : FROM_STRING.entrySet()) {
      if (type.isAssignableFrom(e.getKey()) || e.getKey().isAssignableFrom(type)) {
        return e.getValue().apply(text);
      }
    }
    throw new IllegalArgumentException("No converter from string to " + className);
  }
}
