/*
 * Stand-in for Google Play services' location API (the served library comes as AARs that need
 * AndroidX AARs, their own resources and the Play services app): hands on to the platform
 * LocationManager.
 */
package com.google.android.gms.location;

/** What updates are asked for: the priority and the intervals in ms. */
public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    int priority;
    long interval = 60000;
    long fastest = 60000;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastest = millis;
        return this;
    }
}
