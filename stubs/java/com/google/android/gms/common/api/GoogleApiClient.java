/*
 * Stand-in for Google Play services (not served under these names): its location API under its
 * shrunk member names, handing on to the platform LocationManager.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

/** A connection to Play services; b() connects, c() disconnects, d() connected, e() connecting. */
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

        /** Builds the client. */
        public GoogleApiClient b() {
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

    /** Connects; the callbacks hear of it on the main thread. */
    public void b() {
        state = 1;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (state != 1) {
                    return;
                }
                if (com.google.android.gms.common.b.a().a(context) != 0) {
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

    /** Disconnects. */
    public void c() {
        state = 0;
    }

    public boolean d() {
        return state == 2;
    }

    public boolean e() {
        return state == 1;
    }
}
