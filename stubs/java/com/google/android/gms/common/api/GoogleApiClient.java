// Stand-in for Play services' GoogleApiClient: the stand-in services need no connection, so
// connect() reports onConnected on the main thread right after, and it never fails.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final GoogleApiClient client_;

        public Builder(Context context) {
            client_ = new GoogleApiClient(context);
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            client_.callbacks_ = callbacks;
            return this;
        }

        /**
         * Drops the listener: this stub never reports a failed connection, where Play services
         * calls it when connecting fails.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /**
         * Ignores the API, whereas Play services' builder refuses to build with no API added.
         */
        public Builder addApi(Api<?> api) {
            return this;
        }

        public GoogleApiClient build() {
            return client_;
        }
    }

    private final Context context_;
    private ConnectionCallbacks callbacks_;
    private boolean connecting_;
    private boolean connected_;

    private GoogleApiClient(Context context) {
        context_ = context;
    }

    public Context getContext() {
        return context_;
    }

    public synchronized void connect() {
        if (connecting_ || connected_) {
            return;
        }
        connecting_ = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (GoogleApiClient.this) {
                    if (!connecting_) {
                        return;
                    }
                    connecting_ = false;
                    connected_ = true;
                }
                if (callbacks_ != null) {
                    callbacks_.onConnected(null);
                }
            }
        });
    }

    public synchronized void disconnect() {
        connecting_ = false;
        connected_ = false;
    }

    public synchronized boolean isConnected() {
        return connected_;
    }
}
