package app.ui;

import android.content.Context;

/**
 * An entry of an ActionMenu; its id is handed to the listener.
 */
public final class ActionItem {
    final String title;
    final int iconRes;
    final int id;

    public ActionItem(Context ctx, String title, int iconRes, int id) {
        this.title = title;
        this.iconRes = iconRes;
        this.id = id;
    }
}
