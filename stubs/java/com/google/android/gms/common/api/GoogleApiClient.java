/*
 * Stand-in for Google Play services' location API (the served library comes as AARs that need
 * AndroidX AARs, their own resources and the Play services app): hands on to the platform
 * LocationManager.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/** A connection to Play services. */
public final class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final GoogleApiClient client;

        public Builder(Context ctx) {
            client = new GoogleApiClient(ctx);
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            client.callbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            client.failed = listener;
            return this;
        }

        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return client;
        }
    }

    /** The context whose LocationManager the location API uses. */
    public final Context context;
    private ConnectionCallbacks callbacks;
    private OnConnectionFailedListener failed;
    private volatile int state = 0;

    GoogleApiClient(Context context) {
        this.context = context;
    }

    /** The callbacks hear of the connection on the main thread. */
    public void connect() {
        state = 1;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (state != 1) {
                    return;
                }
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != 0) {
                    state = 0;
                    if (failed != null) {
                        failed.onConnectionFailed(new ConnectionResult(1));
                    }
                    return;
                }
                state = 2;
                if (callbacks != null) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        state = 0;
    }

    public boolean isConnected() {
        return state == 2;
    }

    public boolean isConnecting() {
        return state == 1;
    }
}
