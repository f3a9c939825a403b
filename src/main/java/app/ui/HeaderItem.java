package app.ui;

import android.content.Context;

/**
 * The heading of an ActionSheet.
 */
public final class HeaderItem {
    final String text;

    public HeaderItem(Context ctx, String text) {
        this.text = text;
    }
}
