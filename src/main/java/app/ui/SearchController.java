/*
 * Wraps an EditText as a search box. While listeners are set, each text change reports the whole
 * text as action 3225. Setting both listeners to null hides the field and tells the previous close
 * listener with 3226.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

/**
 * The header's search field: it reports the query while typing (3225) and its closing (3226).
 */
public final class SearchController implements TextWatcher {

    private final EditText field;
    private ActionMenu.Listener search;
    private ActionMenu.Listener close;

    public SearchController(EditText field) {
        this.field = field;
        field.addTextChangedListener(this);
    }

    /**
     * Shows the field for these listeners; (null, null) closes and hides it.
     */
    public void setListeners(ActionMenu.Listener search, ActionMenu.Listener close) {
        ActionMenu.Listener closing = this.close;
        // The search listener is dropped before clearing, so the emptied text is not reported as a
        // query to the old or the new listener.
        this.search = null;
        field.setText("");
        this.search = search;
        this.close = close;
        if (search == null && close == null) {
            field.setVisibility(View.GONE);
            // Only a close listener that was set before this call is told, so closing twice
            // reports once.
            if (closing != null) {
                closing.onAction(3226, null);
            }
        } else {
            field.setVisibility(View.VISIBLE);
            field.requestFocus();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (search != null) {
            search.onAction(3225, s.toString());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
