/*
 * Stand-in for Google Play services' location API (the served library comes as AARs that need
 * AndroidX AARs, their own resources and the Play services app): hands on to the platform
 * LocationManager.
 */
package com.google.android.gms.common;

/** Why a connection failed. */
public final class ConnectionResult {
    public final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }
}
