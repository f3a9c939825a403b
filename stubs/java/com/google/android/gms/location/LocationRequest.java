/*
 * Stand-in for Google Play services (not served under these names): its location API under its
 * shrunk member names, handing on to the platform LocationManager.
 */
package com.google.android.gms.location;

/** What updates are asked for: a() creates, b() high accuracy, c() every second, d() at most twice a second. */
public final class LocationRequest {
    boolean highAccuracy;
    long interval = 60000;
    long fastest = 60000;

    public static LocationRequest a() {
        return new LocationRequest();
    }

    public LocationRequest b() {
        highAccuracy = true;
        return this;
    }

    public LocationRequest c() {
        interval = 1000;
        return this;
    }

    public LocationRequest d() {
        fastest = 500;
        return this;
    }
}
