/*
 * Sends one GET or POST request and resolves relative paths against the server address, which is
 * read from the user's settings on every call. get encodes the form fields into a query string,
 * and post sends a body the caller has already built. Both go through request, which sets the same
 * connect and read timeout and returns the status plus, for a 2xx answer, the body stream. The
 * connection stays in a field, so the caller reads the stream first and then calls close.
 */
package y.ag;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import y.at.UserPrefs;

import app.util.FormField;

/**
 * One HTTP request against the server address setting; paths are relative to it.
 */
public final class HttpFetcher {

  public static final class Result {
    /** HTTP status, or 0 when no answer came. */
    public int status;
    /** The body of a 2xx answer, else null. */
    public InputStream stream;
  }

  private final Context context;
  private final int timeoutMs;
  private HttpURLConnection connection;

  public HttpFetcher(Context context, int timeoutSeconds) {
    this.context = context;
    this.timeoutMs = timeoutSeconds * 1000;
  }

  public Result get(String path, List<FormField> params) {
    StringBuilder url = new StringBuilder(path);
    if(params != null) {
      for(FormField f : params) {
        // The first field opens the query with '?', and every later field gets '&'. For example,
        // path "a.php" with x=1 and y=2 gives "a.php?x=1&y=2".
        url.append(url.indexOf("?") < 0? '?' : '&').append(encode(f.name)).append('=').append(encode(f.value));
      }
    }
    return request(url.toString(), null, null);
  }

  public Result post(String path, String contentType, byte[] body) {
    return request(path, contentType, body);
  }

  private Result request(String path, String contentType, byte[] body) {
    Result result = new Result();
    try {
      String base = new UserPrefs().getServerUrl(context);
      // A path starting with http: or https: is used as it is; any other path is resolved against
      // the base, so "b.php" under ".../app/" becomes ".../app/b.php".
      URL url = path.startsWith("http:") || path.startsWith("https:")? new URL(path) : new URL(new URL(base), path);
      connection = (HttpURLConnection)url.openConnection();
      connection.setConnectTimeout(timeoutMs);
      connection.setReadTimeout(timeoutMs);
      if(body != null) {
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", contentType);
        OutputStream out = connection.getOutputStream();
        out.write(body);
        out.close();
      }
      result.status = connection.getResponseCode();
      if(result.status / 100 == 2) {
        result.stream = connection.getInputStream();
      }
    } catch(Exception e) {
      // After any failure the stream stays null, and the status stays 0 unless the answer code was
      // already read.
      app.util.HtmlUtils.logWarning(this, "request " + path, e);
    }
    return result;
  }

  public void close() {
    if(connection != null) {
      connection.disconnect();
    }
  }

  private static String encode(String s) {
    try {
      return URLEncoder.encode(s == null? "" : s, "UTF-8");
    } catch(Exception e) {
      return "";
    }
  }
}
