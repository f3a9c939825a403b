package app.ui;

import android.content.Context;

/**
 * A choice of an ActionSheet that can be checked.
 */
public final class CheckItem {
    public final String text;
    public boolean checked;
    public final int id;

    public CheckItem(Context ctx, String text, boolean checked, int id) {
        this.text = text;
        this.checked = checked;
        this.id = id;
    }
}
