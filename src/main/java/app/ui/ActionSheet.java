/*
 * Collects a heading and checkable items, shows them as a multi-choice dialog, and keeps each
 * item's checked flag in step with the taps. show copies the items' texts and states into arrays
 * when it is called. Each tap writes back into the item at the same index, and getChecked reads
 * those flags afterwards. OK only tells the done listener.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.util.ArrayList;

/**
 * A dialog of checkable choices under a heading, closed with done.
 */
public final class ActionSheet {

    private final Context context;
    private String title;
    /**
     * The order of adding is the dialog's order: the index a tap reports is used directly as an
     * index into this list.
     */
    private final ArrayList<CheckItem> items = new ArrayList<CheckItem>();
    private View.OnClickListener onDone;

    public ActionSheet(Context ctx) {
        this.context = ctx;
    }

    public void addItem(HeaderItem item) {
        // A later heading replaces an earlier one.
        title = item.text;
    }

    public void addItem(CheckItem item) {
        items.add(item);
    }

    public void setOnDoneListener(View.OnClickListener listener) {
        onDone = listener;
    }

    public ArrayList<CheckItem> getChecked() {
        ArrayList<CheckItem> checked = new ArrayList<CheckItem>();
        for (CheckItem item : items) {
            if (item.checked) {
                checked.add(item);
            }
        }
        return checked;
    }

    public void show(View anchor) {
        String[] texts = new String[items.size()];
        boolean[] checked = new boolean[items.size()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = items.get(i).text;
            checked[i] = items.get(i).checked;
        }
        new AlertDialog.Builder(context).setTitle(title)
                .setMultiChoiceItems(texts, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // The flag is written on every tap, not on OK, so a dialog closed with
                        // back still leaves the toggled flags for getChecked.
                        items.get(which).checked = isChecked;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onDone != null) {
                            // The listener gets a null view, so it can't rely on its argument.
                            onDone.onClick(null);
                        }
                    }
                })
                .show();
    }
}
