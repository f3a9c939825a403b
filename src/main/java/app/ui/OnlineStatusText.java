/*
 * Maps an online state to its display string: only ONLINE gives the online text, and any other
 * value, null included, gives offline.
 */
package app.ui;

import android.content.Context;

import com.rl2code.api.impl.Enums;

import net.jav.apps.romeolive2.R;

public final class OnlineStatusText {

    /**
     * The text shown for an online state.
     */
    public static String describe(Context ctx, Enums.ONLINE online) {
        return ctx.getString(online == Enums.ONLINE.ONLINE ? R.string.online_online : R.string.online_offline);
    }
}
