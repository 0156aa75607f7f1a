// Stand-in for Play services' LocationRequest. The stand-in fused provider hands on the platform's
// fixes as they come, no faster than the fastest interval; interval and priority change nothing.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_LOW_POWER = 104;

    long fastestInterval_;

    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval_ = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
