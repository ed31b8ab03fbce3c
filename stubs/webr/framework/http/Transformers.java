/*
 * Stand-in for the maker's web framework (webr): named functions that turn a path string into a
 * value ("issueById", "entityById"), registered by the program at start.
 */
package webr.framework.http;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class Transformers {
  private static final Map<String, Function<String, ?>> BY_NAME = new ConcurrentHashMap<>();

  private Transformers() {
  }

  public static void register(String name, Function<String, ?> transformer) {
    BY_NAME.put(name, transformer);
  }

  public static Function<String, ?> get(String name) {
    return BY_NAME.get(name);
  }
}
