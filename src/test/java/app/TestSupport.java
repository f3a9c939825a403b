package app;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stub.SiteServer;

/**
 * Starts the stand-in server on a free loopback port with pages a test writes, and points the
 * app's settings at it.
 */
public final class TestSupport {
  public final File pages;
  public final SiteServer server;

  public TestSupport(int userId) throws Exception {
    pages = Files.createTempDirectory("pages").toFile();
    server = new SiteServer(0, pages);
    Context ctx = RuntimeEnvironment.getApplication();
    ctx.getSharedPreferences("RomeoLivePrefs", Context.MODE_PRIVATE).edit()
        .putString("url", "http://127.0.0.1:" + server.getPort() + "/")
        .putString("username", "me").putInt("userid", userId).commit();
  }

  public void page(String name, String html) throws Exception {
    File f = new File(pages, name);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), html.getBytes("UTF-8"));
  }

  /** Sends a message through the server's API, as another user would. */
  public void send(int from, int to, String text) throws Exception {
    java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
        "http://127.0.0.1:" + server.getPort() + "/api/send").openConnection();
    c.setDoOutput(true);
    c.getOutputStream().write(("from=" + from + "&to=" + to + "&text=" + java.net.URLEncoder.encode(text, "UTF-8")).getBytes());
    c.getInputStream().close();
  }

  /** Runs the main looper until the condition holds, 15 s at most. */
  public static void await(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
      ShadowLooper.idleMainLooper();
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        return;
      }
    }
    ShadowLooper.idleMainLooper();
  }
}
