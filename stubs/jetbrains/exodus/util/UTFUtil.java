// Stand-in for the maker's utilities: reads string blobs (the in-memory store keeps them as UTF-8).
package jetbrains.exodus.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class UTFUtil {
  private UTFUtil() {}

  /** Reads the whole stream as a string blob. */
  public static String readUTF(InputStream stream) throws IOException {
    return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
  }
}
