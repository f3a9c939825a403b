package app.ui;

import android.app.Activity;

/**
 * The screen's one progress dialog: a spinner with a message, or a bar with a range.
 */
public final class ProgressDialog {

    private final Activity activity;
    private android.app.ProgressDialog dialog;

    public ProgressDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(int messageRes) {
        showProgress(0, messageRes, false, false);
    }

    /**
     * A title of 0 shows none; horizontal shows a bar for setRange and setProgress.
     */
    public void showProgress(int titleRes, int messageRes, boolean cancelable, boolean horizontal) {
        dismiss();
        dialog = new android.app.ProgressDialog(activity);
        if (titleRes != 0) {
            dialog.setTitle(titleRes);
        }
        dialog.setMessage(activity.getText(messageRes));
        dialog.setCancelable(cancelable);
        dialog.setIndeterminate(!horizontal);
        dialog.setProgressStyle(horizontal ? android.app.ProgressDialog.STYLE_HORIZONTAL : android.app.ProgressDialog.STYLE_SPINNER);
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    public void setRange(int min, int max) {
        if (dialog != null) {
            dialog.setMax(max - min);
        }
    }

    public void setProgress(int value) {
        if (dialog != null) {
            dialog.setProgress(value);
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                // the window is gone already
            }
        }
    }
}
