/*
 * Reads the user name, user id and server address from one private preferences file, returning an
 * empty string or 0 when a value was never stored.
 */
package y.at;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's settings: name, id and the server address.
 */
public final class UserPrefs {

  public static final String PREFS = "RomeoLivePrefs";

  private static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  public String getUsername(Context ctx) {
    return prefs(ctx).getString("username", "");
  }

  public int getUserId(Context ctx) {
    return prefs(ctx).getInt("userid", 0);
  }

  public String getServerUrl(Context ctx) {
    return prefs(ctx).getString("url", "");
  }
}
