package app.util;

import java.io.InputStream;
import java.io.OutputStream;

public final class IoHelper {

  /**
   * Copies the stream to the end and closes both; false when reading or writing fails.
   */
  public static boolean copy(InputStream in, OutputStream out) {
    try {
      byte[] buffer = new byte[8192];
      for(int read = in.read(buffer); read != -1; read = in.read(buffer)) {
        out.write(buffer, 0, read);
      }
      return true;
    } catch(Exception e) {
      HtmlUtils.logWarning(IoHelper.class, "copy", e);
      return false;
    } finally {
      HtmlUtils.closeQuietly(in);
      HtmlUtils.closeQuietly(out);
    }
  }
}
