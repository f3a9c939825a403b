package net.jav.apps.romeolive2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The hint bubble over the screen: it shows its text below its target (over it where there is no
 * room below) and goes away when touched.
 */
public final class HintView extends TextView implements View.OnTouchListener {

    public View scrollParent;
    public View target;
    public String text;

    public HintView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The nearest scroll view around the view, or null.
     */
    public static View findScrollView(View view) {
        for (ViewParent p = view.getParent(); p instanceof View; p = p.getParent()) {
            if (p instanceof ScrollView) {
                return (View) p;
            }
        }
        return null;
    }

    /**
     * Shows the text and moves to the target, scrolling it into sight first.
     */
    public void update() {
        setText(text);
        if (scrollParent != null) {
            scrollParent.scrollTo(0, target.getTop());
        }
        int[] at = new int[2];
        int[] own = new int[2];
        target.getLocationInWindow(at);
        View parent = (View) getParent();
        parent.getLocationInWindow(own);
        int below = at[1] - own[1] + target.getHeight();
        setTranslationY(below + getHeight() > parent.getHeight() ? at[1] - own[1] : below);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            setVisibility(View.GONE);
        }
        return false;
    }
}
