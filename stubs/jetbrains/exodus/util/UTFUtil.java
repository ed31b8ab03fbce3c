// Stand-in for the maker's utilities: reads/writes string blobs (the in-memory store keeps them as UTF-8).
package jetbrains.exodus.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class UTFUtil {
  private UTFUtil() {}

  /** Reads the whole stream as a string blob. */
  public static String readUTF(InputStream stream) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    int n;
    while ((n = stream.read(buf)) > 0) out.write(buf, 0, n);
    return out.toString(StandardCharsets.UTF_8.name());
  }

  public static void writeUTF(OutputStream stream, String s) throws IOException {
    stream.write(s.getBytes(StandardCharsets.UTF_8));
  }
}
