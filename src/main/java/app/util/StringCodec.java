package app.util;

import java.nio.charset.StandardCharsets;

public final class StringCodec {

  /**
   * Returns the string's own bytes.
   */
  public static byte[] decode(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }
}
