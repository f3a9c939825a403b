package net.jav.apps.romeolive2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An image button that is dimmed through its alpha.
 */
public final class AlphaImageButton extends ImageButton {
    public AlphaImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
