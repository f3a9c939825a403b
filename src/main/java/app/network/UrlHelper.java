package app.network;

import app.util.StringCodec;

/**
 * Helper functions related to URL strings.
 */
public final class UrlHelper {

  /**
   * Builds a URLstring to a captcha image.
   * Sample: gemeinsam/php/spamprotect/image.php?hipId=0015672&rand=0.6637275635122696
   *
   * @param hipID Hip-ID
   */
  public static String buildImageUrl(String hipID) {
    return format("gemeinsam/php/spamprotect/image.php?hipId=%s&rand=%s", hipID, Math.random());
  }

  /**
   * Formats a string without a locale.
   */
  public static String format(String html, Object... args) {
    return String.format(null, html, args);
  }

  ////////////////////////////////////////////////////////////////////

  /**
   * Returns the message for a special server status code.
   *
   * If a code is not listed, the method returns null.
   *
   * @param rc HTTP returncode
   * @return the message, or null
   */
  public static String statusMessage(int rc) {
    return rc == 400? "" :
           rc == 320? "" :
           rc == 310? "" :
           rc == 300? "" :
           rc == 200? "" :
                      null;
  }

  ////////////////////////////////////////////////////////////

  public static boolean active    = false;
  public static int     countdown = 0;

  /**
   * Switches the mode; once switched on, it stays on for 64 calls of nextValue().
   */
  public static void toggle() {
    active = !active;
    countdown = active? 64 : 0;
  }

  public static String nextValue() {
    if(active) {
      if(--countdown <= 0) {
        toggle();
      }
      return new String(StringCodec.decode(""));
    } else {
      return new String(StringCodec.decode(""));
    }
  }
}
