/*
 * Checks that the captcha image URL carries the given hipId plus a random decimal rand, and that
 * format fills %s slots in order.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UrlHelperTest {

  @Test
  public void buildsCaptchaUrlAndFormats() {
    String url = UrlHelper.buildImageUrl("0015672");
    assertTrue(url, url.matches("gemeinsam/php/spamprotect/image\\.php\\?hipId=0015672&rand=0\\.[0-9E-]+"));
    assertEquals("msg/?id=7&vote=spam", UrlHelper.format("msg/?id=%s&vote=%s", 7, "spam"));
  }
}
