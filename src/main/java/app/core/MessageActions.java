package app.core;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import net.jav.apps.romeolive2.Activitys.AGalleryOverview;
import net.jav.apps.romeolive2.Activitys.AProfile;
import net.jav.apps.romeolive2.BaseActivity;
import net.jav.apps.romeolive2.R;

import app.util.FormEncoder;

/**
 * What a screen can do with a user or the user's pictures.
 */
public final class MessageActions {

    /** The picker's answer for share. */
    public static final int PICK_PICTURES = 525;

    /**
     * Opens the picker of the user's pictures; the chosen ones come back under "selectedPictures".
     */
    public static void share(BaseActivity activity, ArrayList<String> pictures, AGalleryOverview.Mode mode) {
        Intent intent = new Intent(activity, AGalleryOverview.class);
        intent.putStringArrayListExtra(AGalleryOverview.EXTRA_SELECTED, pictures);
        intent.putExtra(AGalleryOverview.EXTRA_MODE, mode.name());
        activity.startActivityForResult(intent, PICK_PICTURES);
    }

    /**
     * Sets the flag (e.g. 708, blocked) for the user.
     */
    public static void block(BaseActivity activity, int userId, int command, int value) {
        ContentValues v = new ContentValues();
        v.put("userid", userId);
        v.put("flag", command);
        v.put("value", value);
        activity.getDatabaseManager().getDatabase().insertWithOnConflict("uflags", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        FormEncoder.showMessage(activity, activity.getString(R.string.blocked), false);
    }

    public static void showProfile(BaseActivity activity, int userId) {
        activity.startActivity(new Intent(activity, AProfile.class).putExtra(BaseActivity.EXTRA_PARTNER, userId));
    }
}
