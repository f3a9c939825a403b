/*
 * Stand-in for Google Play services (not served under these names): its location API under its
 * shrunk member names, handing on to the platform LocationManager.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
