/*
 * Process-wide singleton that turns weakly held listeners into one fused location subscription.
 * Adding or removing a location listener re-runs updateManagerState, which picks PRECISE when any
 * precise listener exists, COARSE when only coarse ones do, and disconnects otherwise. Each mode
 * switch reconfigures the shared LocationRequest, then either connects the client, which lets
 * onConnected subscribe, or resubscribes directly. Each fix whose coordinates differ from the last
 * one goes to precise and then coarse listeners, and is posted to the server through the local
 * request queue. Connection failures and disabled providers are reported to error listeners.
 */
package com.dorbetor.megafleet;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.dorbetor.megafleet.mfhttp.MFHttpLocalRequestsManager;
import com.dorbetor.megafleet.mfhttp.MFHttpUtils;
import com.dorbetor.megafleet.mfhttp.webapi.UpdateUserPositionMFHttpRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.CheckForNull;

public class LocationReportingManager implements GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Requested update intervals in milliseconds: 5 s in precise mode and 30 s in coarse mode.
     */
    public static final long PRECISE_UPDATE_INTERVAL = 5000;
    public static final long COARSE_UPDATE_INTERVAL = 30000;

    public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    private static final String TAG_LOCATIONS = "MegaFleet " + LocationReportingManager.class.getSimpleName();

    // Milliseconds per second
    private static final long MILLISECONDS_PER_SECOND = 1000;

    // The fastest update frequency, in seconds
    private static final long PRECISE_FASTERS_INTERVAL_IN_SECONDS = 4;
    /**
     * 1000 × 4 = 4000 ms, so in precise mode fixes may arrive up to a second sooner than the
     * requested 5 s.
     */
    private static final long PRECISE_FASTERS_INTERVAL = MILLISECONDS_PER_SECOND * PRECISE_FASTERS_INTERVAL_IN_SECONDS;

    private static final long COARSE_FASTERS_INTERVAL_IN_SECONDS = 30;
    /**
     * 1000 × 30 = 30000 ms, the same as the coarse interval, so coarse fixes are never delivered
     * faster than requested.
     */
    private static final long COARSE_FASTERS_INTERVAL = MILLISECONDS_PER_SECOND * COARSE_FASTERS_INTERVAL_IN_SECONDS;

    public interface OnLocationUpdatedListener {
        public void onLocationUpdate(Location location);
    }
    public interface OnLocationModeChangedListener {
        public void onLocationModeChanged(LocationMode newMode);
    }
    public interface OnLocationErrorListener {
        public void onLocationServiceError();
        public void onPlayServiceError(ConnectionResult connectionResult);
    }

    public enum LocationMode {COARSE, PRECISE}

    /**
     * Null means no subscription is configured; it starts null and stopPeriodicUpdates sets it
     * back to null.
     */
    private LocationMode currentMode_;

    private Location currentUserLocation_;
    /**
     * Kept only to drop fixes whose coordinates repeat the previous one.
     */
    private Location previousUserLocation_;

    // Define an object that holds accuracy and frequency parameters
    private final LocationRequest locationRequest_;

    // Store a list of location updates listeners
    private final Map<OnLocationUpdatedListener, Integer> coarseLocationListenerList;
    /**
     * Keys are held weakly, so a listener nothing else references disappears after garbage
     * collection without being removed, which can change the mode the next time updateManagerState
     * runs.
     */
    private final Map<OnLocationUpdatedListener, Integer> preciseLocationListenerList;

    // Store a list of location error and mode change listeners
    private final Map<OnLocationErrorListener, Integer> locationErrorListenerList;
    private final Set<OnLocationModeChangedListener> locationModeListeners_;

    /**
     * Static and shared; each constructor replaces it, and release() disconnects and clears it.
     */
    private static GoogleApiClient googleApiClient_;

    private static LocationReportingManager instance_ = null;

    private final Context context_;
    private final boolean isUpdateUserPositionRequired_ = true;
    private final MFHttpLocalRequestsManager locationRequestManager_;

    /**
     * The context is used only when the instance is first created; later calls return the existing
     * instance whatever context they pass.
     */
    public static synchronized LocationReportingManager getInstance(Context context) {
        if (instance_ == null) {
            instance_ = new LocationReportingManager(context);
        }

        return instance_;
    }

    /**
     * Disconnects the shared client and drops the instance, so the next getInstance builds a fresh
     * manager and client.
     */
    public static synchronized void release() {
        if (googleApiClient_ != null) {
            googleApiClient_.disconnect();
            googleApiClient_ = null;
        }

        instance_ = null;
    }

    private LocationReportingManager(Context context) {
        coarseLocationListenerList = Collections.synchronizedMap(new WeakHashMap<>());
        preciseLocationListenerList = Collections.synchronizedMap(new WeakHashMap<>());

        locationErrorListenerList = Collections.synchronizedMap(new WeakHashMap<>());

        locationModeListeners_ = Collections.newSetFromMap(Collections.synchronizedMap(
                new WeakHashMap<>()));

        // The application context is kept so that an Activity passed in is not held by the static
        // instance.
        context_ = context.getApplicationContext();
        // Create a new google services api client
        googleApiClient_ = new GoogleApiClient.Builder(context_).
                addConnectionCallbacks(this).
                addOnConnectionFailedListener(this).
                addApi(LocationServices.API).
                build();

        // Created with default settings; its interval, priority and fastest interval are set only
        // when the mode switches.
        locationRequest_ = new LocationRequest();

        locationRequestManager_ = new MFHttpLocalRequestsManager(context_);
    }

    /**
     * Adding a listener that is already present just replaces its entry; the mode only changes if
     * the listener sets now call for a different one.
     */
    public synchronized void addCoarseLocationListener(OnLocationUpdatedListener listener) {
        coarseLocationListenerList.put(listener, listener.hashCode());

        updateManagerState();
    }
    public void addPreciseLocationListener(OnLocationUpdatedListener listener) {
        preciseLocationListenerList.put(listener, listener.hashCode());

        updateManagerState();
    }
    public void addErrorListener(OnLocationErrorListener listener) {
        locationErrorListenerList.put(listener, listener.hashCode());
    }
    public void addLocationModeListener(OnLocationModeChangedListener listener) {
        locationModeListeners_.add(listener);
    }
    public void removeErrorListener(OnLocationErrorListener listener) {
        locationErrorListenerList.remove(listener);
    }
    public void removeCoarseLocationListener(OnLocationUpdatedListener listener) {
        coarseLocationListenerList.remove(listener);

        updateManagerState();
    }

    public void removePreciseLocationListener(OnLocationUpdatedListener listener) {
        preciseLocationListenerList.remove(listener);

        updateManagerState();
    }

    /**
     * With one precise and one coarse listener the mode is PRECISE; removing the precise one gives
     * COARSE, and removing the last one stops updates. The provider check runs on every call that
     * finds listeners, so error listeners may be told repeatedly.
     */
    private void updateManagerState() {
        boolean hasPreciseListeners = !preciseLocationListenerList.keySet().isEmpty();
        boolean hasCoarseListeners = !coarseLocationListenerList.keySet().isEmpty();
        if (hasPreciseListeners || hasCoarseListeners) {
            checkLocationServiceEnabled();
            if (hasPreciseListeners) {
                switchToPreciseMode();
            } else {
                switchToCoarseMode();
            }
        } else {
            stopPeriodicUpdates();
        }
    }

    /**
     * Does nothing when already precise, so repeated adds or fixes do not resubscribe.
     */
    private void switchToPreciseMode() {
        if (currentMode_ != LocationMode.PRECISE) {
            currentMode_ = LocationMode.PRECISE;
            // The request is reconfigured only when Play services reports SUCCESS; otherwise the
            // old settings stay, but the mode is still recorded and announced.
            if (isServicesConnected()) {
                locationRequest_.setInterval(PRECISE_UPDATE_INTERVAL);
                locationRequest_.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                locationRequest_.setFastestInterval(PRECISE_FASTERS_INTERVAL);
            }

            // A disconnected client connects asynchronously and onConnected subscribes with the
            // request as configured. A connected one is unsubscribed and resubscribed so the new
            // parameters apply.
            if (!googleApiClient_.isConnected()) {
                googleApiClient_.connect();
            } else {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient_, this);
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient_, locationRequest_, this);
            }

            // Mode listeners hear of the switch as soon as it is made, before any fix in the new
            // mode arrives.
            notifyListenersAboutLocationModeChanges(LocationMode.PRECISE);
        }
    }
    private void switchToCoarseMode() {
        if (currentMode_ != LocationMode.COARSE) {
            currentMode_ = LocationMode.COARSE;
            if (isServicesConnected()) {
                locationRequest_.setInterval(COARSE_UPDATE_INTERVAL);
                locationRequest_.setPriority(LocationRequest.PRIORITY_LOW_POWER);
                locationRequest_.setFastestInterval(COARSE_FASTERS_INTERVAL);
            }

            // Same connect-or-resubscribe step as the precise switch, using the low-power
            // settings.
            if (!googleApiClient_.isConnected()) {
                googleApiClient_.connect();
            } else {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient_, this);
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient_, locationRequest_, this);
            }

            notifyListenersAboutLocationModeChanges(LocationMode.COARSE);
        }
    }

    private void notifyListenersAboutLocationModeChanges(LocationMode switchMode) {
        for (OnLocationModeChangedListener listener : locationModeListeners_) {
            listener.onLocationModeChanged(switchMode);
        }
    }

    @CheckForNull
    public Location getCurrentLocation() {
        // Gives the fused provider's last known fix. It is null when Play services is unavailable,
        // when no fix exists, or when the client is not connected and getLastLocation throws
        // IllegalStateException.
        Location currentLocation = null;
        if (isServicesConnected()) {
            try {
                currentLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient_);
            } catch (IllegalStateException e) {
                //ignore
            }
        }
        return currentLocation;
    }

    /**
     * Bearing is reported only while moving: with no fix or a speed of 0 the result is NaN.
     */
    public float getCurrentAzimuth() {
        float currentAzimuth = Float.NaN;
        Location currentLocation = getCurrentLocation();
        if (currentLocation != null && currentLocation.getSpeed() > 0) {
            currentAzimuth = currentLocation.getBearing();
        }
        return currentAzimuth;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        Log.e(TAG_LOCATIONS, "Connection faild: " + connectionResult.getErrorCode());

        // A copy is walked, so a listener may remove itself while it is called.
        Iterator<OnLocationErrorListener> iter = new ArrayList<>(locationErrorListenerList.keySet()).iterator();

        while (iter.hasNext()) {
            OnLocationErrorListener listener = iter.next();
            // Null entries are skipped.
            if (listener != null) {
                listener.onPlayServiceError(connectionResult);
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG_LOCATIONS, "Connected to PlayServices");

        // Subscribes with whatever settings the current mode last applied to the shared request.
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient_, locationRequest_, this);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    // Stop receiving location updates
    private void stopPeriodicUpdates() {
        // If the client is connected
        if (googleApiClient_.isConnected()) {

            /*
            * Remove location updates for a listener.
            * This manager is the listener, so
            * the argument is "this".
            */
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient_, this);
        }
        // Clearing the mode lets the next listener trigger a fresh switch, which reconnects the
        // client.
        googleApiClient_.disconnect();
        // Reset the mode so that a later listener reconnects the client
        currentMode_ = null;
    }

    /**
     * Any code other than SUCCESS counts as unavailable.
     */
    private boolean isServicesConnected() {
        // Check that Google Play services is available
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context_);

        // If Google Play services is available
        return (resultCode == ConnectionResult.SUCCESS);
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.i(TAG_LOCATIONS, "onLocationChanged: " + location.getLatitude() + "; " + location.getLongitude() + "\nSpeed: " + location.getSpeed() + ", azimuth: " + location
            .getBearing());

        // The previous fix is shifted before the new one is stored, so the comparison below sees
        // consecutive fixes.
        previousUserLocation_ = currentUserLocation_;
        currentUserLocation_ = location;

        boolean isSameLocation = false;
        if (previousUserLocation_ != null) {
            // Exact double comparison: a fix at the same latitude and longitude with a new speed
            // or bearing counts as the same and is neither delivered nor sent.
            isSameLocation = previousUserLocation_.getLatitude() == currentUserLocation_.getLatitude() &&
                    previousUserLocation_.getLongitude() == currentUserLocation_.getLongitude();
        }

        if (!isSameLocation) {
            Iterator<OnLocationUpdatedListener> iter;

            // Precise listeners are notified before coarse ones. Copies are walked, so a listener
            // may remove itself while it is called.
            iter = new ArrayList<>(preciseLocationListenerList.keySet()).iterator();
            while (iter.hasNext()) {
                OnLocationUpdatedListener listener = iter.next();
                if (listener != null) {
                    listener.onLocationUpdate(location);
                }
            }

            // Coarse listeners receive every new fix too, at whatever rate the current mode
            // delivers.
            iter = new ArrayList<>(coarseLocationListenerList.keySet()).iterator();
            while (iter.hasNext()) {
                OnLocationUpdatedListener listener = iter.next();
                if (listener != null) {
                    listener.onLocationUpdate(location);
                }
            }

            // Send location to server
            updateManagerState();
            // The token is read afresh for each fix, and the position is queued as a periodic
            // request.
            UpdateUserPositionMFHttpRequest updateUserPositionMFHttpRequest = new UpdateUserPositionMFHttpRequest(MFHttpUtils.getMegafleetToken(context_), location);
            locationRequestManager_.startRequest(updateUserPositionMFHttpRequest,
                    MFHttpUtils.HttpRequestsQueueType.PeriodicRequests);
        }
    }

    private void checkLocationServiceEnabled() {
        String providers;
        // LOCATION_PROVIDERS_ALLOWED lists the enabled providers, so null or empty means none are
        // enabled.
        providers = Settings.Secure.getString(context_.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if (providers == null || providers.equals("")) {
            Iterator<OnLocationErrorListener> iter = locationErrorListenerList.keySet().iterator();

            while (iter.hasNext()) {
                OnLocationErrorListener listener = iter.next();
                if (listener != null) {
                    listener.onLocationServiceError();
                }
            }
        }
    }
}
