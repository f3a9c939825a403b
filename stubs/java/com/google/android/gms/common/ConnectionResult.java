/*
 * Stand-in for Google Play services (not served under these names): its location API under its
 * shrunk member names, handing on to the platform LocationManager.
 */
package com.google.android.gms.common;

/** Why a connection failed. */
public final class ConnectionResult {
    public final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }
}
