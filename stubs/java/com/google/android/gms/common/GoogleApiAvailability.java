/*
 * Stand-in for Google Play services' location API (the served library comes as AARs that need
 * AndroidX AARs, their own resources and the Play services app): hands on to the platform
 * LocationManager.
 */
package com.google.android.gms.common;

import android.content.Context;

/** The availability check of Play services. */
public final class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** 0 when the Play services package is installed, else 1 (missing). */
    public int isGooglePlayServicesAvailable(Context ctx) {
        try {
            ctx.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return 0;
        } catch (Exception e) {
            return 1;
        }
    }
}
