/*
 * Builds a PopupMenu from the added items each time show is called and reports the chosen one to
 * the listener.
 */
package app.ui;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import java.util.ArrayList;

/**
 * A popup menu of ActionItems at an anchor view.
 */
public final class ActionMenu {

    public interface Listener {
        /**
         * extra is the chosen item's id.
         */
        void onAction(int position, Object extra);
    }

    private final Context context;
    private final ArrayList<ActionItem> items = new ArrayList<ActionItem>();
    private Listener listener;

    public ActionMenu(Context ctx) {
        this.context = ctx;
    }

    public void addItem(ActionItem item) {
        items.add(item);
    }

    public boolean hasItems() {
        return !items.isEmpty();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        PopupMenu popup = new PopupMenu(context, anchor);
        for (int i = 0; i < items.size(); i++) {
            // The menu item id is the list position, which the click handler uses to find the
            // ActionItem again.
            popup.getMenu().add(Menu.NONE, i, i, items.get(i).title).setIcon(items.get(i).iconRes);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (listener != null) {
                    // Passes the position first and the item's own id as extra. For example,
                    // choosing the third item with id 12 gives onAction(2, 12).
                    listener.onAction(item.getItemId(), items.get(item.getItemId()).id);
                }
                // Returns true even without a listener, so the click always counts as handled.
                return true;
            }
        });
        popup.show();
    }
}
