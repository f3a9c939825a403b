package app.ui;

import android.view.Menu;

/**
 * Adds the items of a screen's options menu.
 */
public final class MenuBuilder {

    private final Menu menu;

    public MenuBuilder(Menu menu) {
        this.menu = menu;
    }

    /**
     * showAsAction takes MenuItem's SHOW_AS_ACTION flags.
     */
    public void add(int id, CharSequence title, int iconRes, int showAsAction) {
        menu.add(Menu.NONE, id, menu.size(), title).setIcon(iconRes).setShowAsAction(showAsAction);
    }
}
