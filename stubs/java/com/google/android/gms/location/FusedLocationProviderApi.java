// Stand-in for Play services' fused location provider: hands on the platform LocationManager's
// fixes from every provider (through the passive one) on the main thread, while the client is
// connected.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> relays_ =
            new HashMap<LocationListener, android.location.LocationListener>();

    private static LocationManager getLocationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Returns nothing, where Play services returns a PendingResult.
     */
    public synchronized void requestLocationUpdates(final GoogleApiClient client, LocationRequest request,
                                                    final LocationListener listener) {
        removeLocationUpdates(client, listener);
        android.location.LocationListener relay = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (client.isConnected()) {
                    listener.onLocationChanged(location);
                }
            }
        };
        relays_.put(listener, relay);
        // Asks only the passive provider, so fixes arrive only while something else on the device
        // requests them; Play services' fused provider gets fixes of its own.
        getLocationManager(client).requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
                request.fastestInterval_, 0, relay, Looper.getMainLooper());
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener relay = relays_.remove(listener);
        if (relay != null) {
            getLocationManager(client).removeUpdates(relay);
        }
    }

    /** The latest fix of any provider, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return getLocationManager(client).getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
    }
}
