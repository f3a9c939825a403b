/*
 * Stand-in for Google Play services (not served under these names): its location API under its
 * shrunk member names, handing on to the platform LocationManager.
 */
package com.google.android.gms.common;

import android.content.Context;

/** The availability check of Play services. */
public final class b {
    private static final b INSTANCE = new b();

    public static b a() {
        return INSTANCE;
    }

    /** 0 when the Play services package is installed, else 1 (missing). */
    public int a(Context ctx) {
        try {
            ctx.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return 0;
        } catch (Exception e) {
            return 1;
        }
    }
}
