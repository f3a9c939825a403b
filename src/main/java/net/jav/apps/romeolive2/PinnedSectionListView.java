/*
 * A ListView subclass that adds no behavior; its one constructor passes the context and XML
 * attributes straight through.
 */
package net.jav.apps.romeolive2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of the list screens.
 */
public final class PinnedSectionListView extends ListView {
    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
