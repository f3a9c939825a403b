/*
 * Constructing one logs the database exception and, when an activity is given, shows the localized
 * database error text followed by the exception message.
 */
package y.at;

import net.jav.apps.romeolive2.BaseActivity;
import net.jav.apps.romeolive2.R;

import app.util.HtmlUtils;

/**
 * Tells the user that the database failed.
 */
public final class DatabaseErrorReport {

  public DatabaseErrorReport(BaseActivity activity, Exception e) {
    HtmlUtils.logError(this, "database", e);
    if(activity != null) {
      activity.showError(activity.getString(R.string.error_database) + ": " + e.getMessage());
    }
  }
}
