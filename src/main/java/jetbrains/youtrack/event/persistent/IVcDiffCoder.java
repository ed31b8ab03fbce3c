/*
 * Encodes a new string as a delta against a base string into a stream, and decodes such a delta
 * back using the same base.
 */
package jetbrains.youtrack.event.persistent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

public interface IVcDiffCoder {
  public String decode(@NotNull final String baseName, @NotNull final InputStream delta) throws IOException;

  public boolean encode(@NotNull final String baseName, @NotNull final String newName, @NotNull final OutputStream delta) throws IOException;
}
