package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

public final class DialogUtils {

  /**
   * Asks the question titleRes with yes and no; yes runs onYes.
   */
  public static void confirm(Activity activity, final View.OnClickListener onYes, int titleRes) {
    new AlertDialog.Builder(activity)
        .setTitle(titleRes)
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            onYes.onClick(null);
          }
        })
        .setNegativeButton(android.R.string.no, null)
        .show();
  }

  /**
   * Brings the view into sight on its screen.
   */
  public static void focusView(View view) {
    view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
  }
}
