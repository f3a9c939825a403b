/*
 * Lets the user pick among their pictures. A background task loads the picture strings into a
 * multiple-choice list and pre-checks those passed in under EXTRA_SELECTED. The done button
 * returns the checked strings under the same key with RESULT_OK, then closes the screen.
 */
package net.jav.apps.romeolive2.Activitys;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.InterruptedIOException;
import java.util.ArrayList;

import net.jav.apps.romeolive2.BaseActivity;
import net.jav.apps.romeolive2.R;

import app.task.BackgroundTask;

/**
 * The picker of the user's pictures: it answers with the chosen ones under "selectedPictures".
 */
public final class AGalleryOverview extends BaseActivity {

    public static final String EXTRA_SELECTED = "selectedPictures";
    public static final String EXTRA_MODE = "mode";

    /** What the picked pictures are for. */
    public enum Mode { ROMEOID }

    ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateLayout(R.layout.gallery);
        list = (ListView) findViewById(R.id.galleryList);
        findViewById(R.id.galleryDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collects by position, so if done is tapped before loading ends, the list is
                // empty and an empty list is returned.
                ArrayList<String> chosen = new ArrayList<String>();
                SparseBooleanArray checked = list.getCheckedItemPositions();
                for (int i = 0; i < list.getCount(); i++) {
                    if (checked.get(i)) {
                        chosen.add((String) list.getItemAtPosition(i));
                    }
                }
                // The answer reuses the input key, so a caller can pass the result back in to
                // restore the selection.
                setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_SELECTED, chosen));
                finish();
            }
        });
        // Runs through the screen's task runner under the name loadPictures.
        run(new BackgroundTask<ArrayList<String>>("loadPictures") {
            @Override
            protected ArrayList<String> doInBackground() throws InterruptedIOException {
                return getAccount().api.getPictures(getAccount());
            }

            @Override
            protected void onPostExecute(ArrayList<String> pictures) {
                // On failure the list gets no adapter, and done then returns nothing checked.
                if (isFailure(pictures)) {
                    return;
                }
                list.setAdapter(new ArrayAdapter<String>(AGalleryOverview.this,
                        android.R.layout.simple_list_item_multiple_choice, pictures));
                ArrayList<String> selected = getIntent().getStringArrayListExtra(EXTRA_SELECTED);
                // Matching is by string equality: with pictures [a, b, c] and selected [c], only
                // position 2 is checked. Without the extra, every item stays unchecked.
                for (int i = 0; selected != null && i < pictures.size(); i++) {
                    list.setItemChecked(i, selected.contains(pictures.get(i)));
                }
            }
        });
    }
}
