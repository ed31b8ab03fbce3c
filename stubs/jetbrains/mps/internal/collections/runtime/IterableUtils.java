/*
 * Stand-in for the language workbench's collections runtime: joining the elements of an iterable into a
 * string.
 */
package jetbrains.mps.internal.collections.runtime;

public final class IterableUtils {
  private IterableUtils() {
  }

  /** The elements' string forms (null as "null"), separated by the separator. */
  public static String join(Iterable<?> iterable, String separator) {
    StringBuilder sb = new StringBuilder();
    if (iterable != null) {
      boolean first = true;
      for (Object o : iterable) {
        if (!first) {
          sb.append(separator);
        }
        first = false;
        sb.append(o);
      }
    }
    return sb.toString();
  }
}
