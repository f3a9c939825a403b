/*
 * Wraps a bitmap as a drawable and also keeps that same bitmap in a public field, so callers can
 * reach it directly.
 */
package net.jav.apps.romeolive2;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A picture with its bitmap at hand.
 */
public final class PicDrawable extends BitmapDrawable {
    public final Bitmap bitmap;

    public PicDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
        this.bitmap = bitmap;
    }
}
