/*
 * Stand-in for Google Play services' location API (the served library comes as AARs that need
 * AndroidX AARs, their own resources and the Play services app): hands on to the platform
 * LocationManager.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
