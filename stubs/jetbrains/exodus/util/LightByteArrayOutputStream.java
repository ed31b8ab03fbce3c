// Stand-in for the maker's utilities: a byte array output stream.
package jetbrains.exodus.util;

import java.io.ByteArrayOutputStream;

public class LightByteArrayOutputStream extends ByteArrayOutputStream {
  public LightByteArrayOutputStream() { super(); }

  public LightByteArrayOutputStream(int size) { super(size); }
}
