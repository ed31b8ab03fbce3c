package jetbrains.youtrack.event.compress;

import com.davidehrmann.vcdiff.VCDiffDecoderBuilder;
import com.davidehrmann.vcdiff.VCDiffEncoderBuilder;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * VCDIFF (RFC 3284) deltas between two byte strings, by the served coder com.davidehrmann.vcdiff:
 * encode writes how to make a target from a base, decode makes the target again.
 */
public class VcDiff {
  /**
   * Writes the delta that rebuilds {@code target} from {@code base}. Returns false, writing
   * nothing, when the delta would not be shorter than the target itself.
   */
  public boolean encode(InputStream target, InputStream base, OutputStream delta) throws IOException {
    byte[] targetBytes = readAll(target);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The base is the dictionary; both inputs are held whole in memory.
    VCDiffEncoderBuilder.builder().withDictionary(readAll(base)).buildSimple().encode(targetBytes, out);
    // A delta no shorter than the target is dropped; an empty target always gives false, as 0 >=
    // 0.
    if (out.size() >= targetBytes.length) {
      return false;
    }
    out.writeTo(delta);
    return true;
  }

  /** Writes the target rebuilt from {@code base} and the {@code delta} made by encode. */
  public void decode(InputStream base, InputStream delta, OutputStream target) throws IOException {
    VCDiffDecoderBuilder.builder().buildSimple().decode(readAll(base), readAll(delta), target);
  }

  /** Holds nothing to release: the coder is plain Java. */
  public void close() {
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    // Reads to the end of the stream, which is left open.
    for (int n; (n = in.read(buffer)) != -1; ) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }
}
