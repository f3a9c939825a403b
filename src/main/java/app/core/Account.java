package app.core;

import android.content.Context;
import android.os.Environment;

import com.rl2code.api.ApiClient;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.function.Supplier;

import net.jav.apps.romeolive2.BaseActivity;
import net.jav.apps.romeolive2.R;
import net.jav.apps.romeolive2.RomeoLive;

import app.account.ProfileStore;
import app.contact.SetItem;
import app.util.FormEncoder;
import app.util.FormField;
import app.util.HtmlUtils;
import app.util.IoHelper;
import y.ag.HttpFetcher;
import y.at.UserPrefs;
import y.au.Multipart;

/**
 * The user's session with the site: its web calls, the API client and the app's stores.
 */
public final class Account {

  /** A page that shows the login form says that the session has ended. */
  static final String LOGIN_FORM = "name=\"loginform\"";
  static final int TIMEOUT = 20;

  public final ApiClient api = new ApiClient();
  public final DatabaseManager database;
  public final MessageStore store;
  public final ProfileStore profiles = new ProfileStore(this);
  public final BackupInfo backupInfo = new BackupInfo();
  public final Storage storage = new Storage();
  public final ProfileObserver profileObserver = new ProfileObserver();
  public final SetItemCache setItemCache = new SetItemCache();
  public final Supplier<Integer> userId = new Supplier<Integer>() {
    @Override
    public Integer get() {
      return new UserPrefs().getUserId(getContext());
    }
  };

  /** The screen in front, told when a profile changes. */
  public BaseActivity frontActivity;
  private volatile boolean loggedOut = false;

  public Account(Context context) {
    database = new DatabaseManager(context);
    store = new MessageStore(this);
  }

  public static Context getContext() {
    return RomeoLive.getApp();
  }

  public long currentTime() {
    return System.currentTimeMillis();
  }

  /**
   * A user name is stored and no page since has shown the login form.
   */
  public boolean isLoggedIn() {
    return new UserPrefs().getUsername(getContext()).length() > 0 && !loggedOut;
  }

  public boolean isLoggedOut() {
    return loggedOut;
  }

  /**
   * A page of the site; it also tells whether the session has ended.
   */
  public boolean isValidPage(String html, String source) {
    if(html == null || html.indexOf('<') < 0) {
      HtmlUtils.warn(this, "no page from " + source);
      return false;
    }
    checkLogin(html);
    return true;
  }

  private void checkLogin(String html) {
    if(html.contains(LOGIN_FORM)) {
      loggedOut = true;
    }
  }

  public String fetch(Context ctx, String url) {
    return read(new HttpFetcher(ctx, TIMEOUT), url, null, null);
  }

  /**
   * The page at url, posted with params when there are any; null when it can't be had.
   */
  public String fetchHtml(Context ctx, String url, List<FormField> params) {
    if(params == null) {
      return fetch(ctx, url);
    }
    return postForm(ctx, url, params);
  }

  public String postForm(Context ctx, String url, List<FormField> fields) {
    FormEncoder.prepare(fields);
    return read(new HttpFetcher(ctx, TIMEOUT), url, "application/x-www-form-urlencoded",
                FormEncoder.encode(fields).getBody().getBytes(StandardCharsets.UTF_8));
  }

  public String postForm(Context ctx, String url, Multipart.Builder form) {
    return read(new HttpFetcher(ctx, TIMEOUT), url, form.getContentType(), form.toBytes());
  }

  /**
   * The text at url for a task; null when it can't be had.
   */
  public String loadString(BaseActivity activity, String url) {
    return fetch(activity, url);
  }

  public BufferedReader openReader(String url) {
    return reader(new HttpFetcher(getContext(), TIMEOUT).get(url, null));
  }

  public BufferedReader postReader(String url, String body) {
    return reader(new HttpFetcher(getContext(), TIMEOUT).post(url, "application/x-www-form-urlencoded",
                                                             body.getBytes(StandardCharsets.UTF_8)));
  }

  private static BufferedReader reader(HttpFetcher.Result r) {
    return r.stream == null? null : new BufferedReader(new InputStreamReader(r.stream, StandardCharsets.UTF_8));
  }

  /**
   * The text up to and including the marker, or the rest when the marker does not come; null at
   * the end.
   */
  public String readUntil(BufferedReader reader, String marker) {
    StringBuilder s = new StringBuilder();
    try {
      int c;
      while((c = reader.read()) != -1) {
        s.append((char)c);
        if(s.length() >= marker.length() && s.indexOf(marker, s.length() - marker.length()) >= 0) {
          return s.toString();
        }
      }
    } catch(Exception e) {
      HtmlUtils.logWarning(this, "readUntil", e);
    }
    return s.length() == 0? null : s.toString();
  }

  private String read(HttpFetcher fetcher, String url, String type, byte[] body) {
    try {
      HttpFetcher.Result r = body == null? fetcher.get(url, null) : fetcher.post(url, type, body);
      if(r.stream == null) {
        return null;
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      IoHelper.copy(r.stream, out);
      String text = out.toString("UTF-8");
      checkLogin(text);
      return text;
    } catch(Exception e) {
      return null;
    } finally {
      fetcher.close();
    }
  }

  /**
   * Tells the user that a task failed.
   */
  public void reportError(final BaseActivity activity, String taskName) {
    HtmlUtils.warn(this, "task failed: " + taskName);
    if(activity != null) {
      activity.showError(activity.getString(R.string.error) + ": " + taskName);
    }
  }

  /**
   * Logs what a task threw; the app goes on.
   */
  public Thread.UncaughtExceptionHandler getUncaughtExceptionHandler() {
    return new Thread.UncaughtExceptionHandler() {
      @Override
      public void uncaughtException(Thread t, Throwable e) {
        HtmlUtils.logError(Account.this, "uncaught in " + t.getName(), e);
      }
    };
  }

  /**
   * The backup file that the server keeps for the user; load fails when the server can't be asked.
   */
  public final class BackupInfo {
    private String fileName = "";

    public void load(Context ctx) {
      String info = fetch(ctx, "backupinfo.php?username=" + URLEncoder.encode(new UserPrefs().getUsername(ctx), StandardCharsets.UTF_8));
      fileName = "";
      if(info == null) {
        throw new IllegalStateException("no backup info from the server");
      }
      for(String line : info.split("\n")) {
        if(line.startsWith("file=")) {
          fileName = line.substring(5).trim();
        }
      }
    }

    public String getFileName() {
      return fileName;
    }

    public boolean isAvailable() {
      return fileName.length() > 0;
    }
  }

  public static final class Storage {
    /**
     * The external storage folder, null when none is mounted.
     */
    public String getMountPoint() {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
             ? Environment.getExternalStorageDirectory().getPath() : null;
    }
  }

  public final class ProfileObserver {
    /**
     * The screen in front reloads.
     */
    public void onProfileChanged(Context ctx, int id) {
      BaseActivity front = frontActivity;
      if(front != null) {
        front.sendCommand(43);
      }
    }
  }

  /**
   * One SetItem per picture address.
   */
  public static final class SetItemCache {
    private final HashMap<String,SetItem> items = new HashMap<String,SetItem>();

    public synchronized SetItem obtain(Context ctx, String imageSrc) {
      SetItem item = items.get(imageSrc);
      if(item == null) {
        item = new SetItem(imageSrc);
        items.put(imageSrc, item);
      }
      return item;
    }
  }
}
