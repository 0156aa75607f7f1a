/*
 * Fetches pins around the user's position and around the map camera, and passes the parsed results
 * or error messages on to registered listeners. A location update or a call to
 * requestPinsByLocation starts a request. When its reply is handled, the location listener reposts
 * pinsUpdateRunnable_ after currentPinsUpdateInterval_, and that runnable reads the current
 * location and requests again, forming a polling loop whose period follows the location mode.
 * Camera requests are one-shot and store their center and radius in fields, so the reply can be
 * reported with them. The two request paths use separate request managers that share one
 * background HandlerThread looper, and a single lazily built instance is shared process-wide.
 */
package com.dorbetor.megafleet;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.android.gms.maps.model.LatLng;
import com.dorbetor.megafleet.java.models.Pin;
import com.dorbetor.megafleet.mfhttp.MFHttpLocalRequestsManager;
import com.dorbetor.megafleet.mfhttp.MFHttpRequestResult;
import com.dorbetor.megafleet.mfhttp.MFHttpUtils;
import com.dorbetor.megafleet.mfhttp.webapi.GetPinsByPositionMFHttpRequest;

import java.net.ConnectException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;

import org.apache.http.client.HttpResponseException;

public class PinManager implements LocationReportingManager.OnLocationUpdatedListener {

    /**
     * Radius sent with every location-driven request and reported to listeners with
     * ON_LOCATION_CHANGED results; camera requests use the caller's radius instead.
     */
    public static final int DEFAULT_PIN_SEARCHING_RADIUS = 52;
    private static PinManager instance_;

    private Context context_;
    private Handler pinsUpdateHandler_;
    private Runnable pinsUpdateRunnable_;

    /**
     * Position of the latest location request; the location reply reports whatever this field
     * holds when the reply is handled.
     */
    private LatLng userLocation_;
    /**
     * Set by requestPinsByMapChanging before its request starts, so the camera reply can report
     * the center and radius it was asked for.
     */
    private LatLng cameraCenter_;
    private double pinSearchingRadius_;

    /**
     * Separate managers give location polls and camera requests each their own listener, so each
     * reply is reported with its own PinsUpdateType.
     */
    private MFHttpLocalRequestsManager onLocationChangedRequestManager_;
    private MFHttpLocalRequestsManager onCameraChangedRequestManager_;

    private MFHttpLocalRequestsManager.MFHttpRequestListener locationRequestListener_;
    private MFHttpLocalRequestsManager.MFHttpRequestListener cameraRequestListener_;
    private LocationReportingManager.OnLocationModeChangedListener locationModeListener_;

    /**
     * Weak keys let listeners be collected without removal. Add, remove and the send methods all
     * hold this manager's lock, so no other thread changes a set while it is walked.
     */
    private Set<OnPinsReceivedListener> pinsListeners_ =
            Collections.newSetFromMap(Collections.synchronizedMap(
                    new WeakHashMap<OnPinsReceivedListener, Boolean>()));

    /**
     * Error listeners, kept in the same weak, lock-guarded kind of set as pinsListeners_.
     */
    private Set<OnPinErrorsListener> pinErrorsListeners_ =
            Collections.newSetFromMap(Collections.synchronizedMap(
                    new WeakHashMap<OnPinErrorsListener, Boolean>()));

    /**
     * Delay in milliseconds before the next location poll. It starts at the PRECISE value, is
     * switched to 30 s or back to 5 s by locationModeListener_, and takes effect at the next
     * reschedule.
     */
    private long currentPinsUpdateInterval_ = 5000;
    private PinsSettingHelper pinSettingsHelper_;

    public enum PinsUpdateType {
        ON_LOCATION_CHANGED, ON_CAMERA_CHANGED;
    }

    /**
     * Registers with LocationReportingManager for mode changes and coarse updates, wires both
     * request listeners and builds the poll runnable.
     */
    private PinManager(Context context) {
        context_ = context;

        locationModeListener_ = new LocationReportingManager.OnLocationModeChangedListener() {
            @Override
            public void onLocationModeChanged(LocationReportingManager.LocationMode mode) {
                // Modes other than COARSE and PRECISE leave the interval unchanged.
                switch (mode) {
                    case COARSE:
                        currentPinsUpdateInterval_ = 30000;
                        break;
                    case PRECISE:
                        currentPinsUpdateInterval_ = 5000;
                        break;
                }
            }
        };
        LocationReportingManager.getInstance(context_).addLocationModeListener(locationModeListener_);

        locationRequestListener_ = new MFHttpLocalRequestsManager.MFHttpRequestListener() {
            @Override
            public void onRequestCompleted(String requestClassName, MFHttpRequestResult result) {
                // The listener fires for any request class this manager runs; only pin-list
                // replies are parsed, and replies of other classes do not reschedule the poll.
                if (requestClassName.equals(GetPinsByPositionMFHttpRequest.class.getName())) {
                    List<Pin> receivedPins;
                    GetPinsByPositionMFHttpRequest.PinsListParser pinsListParser = new GetPinsByPositionMFHttpRequest.PinsListParser();
                    try {
                        // parse turns the raw result into pins and signals a connection or HTTP
                        // failure by throwing; the catches map these to localized messages for the
                        // error listeners.
                        receivedPins = pinsListParser.parse(result);

                        sendDataToListeners(receivedPins, userLocation_, DEFAULT_PIN_SEARCHING_RADIUS, PinsUpdateType.ON_LOCATION_CHANGED);
                    } catch (ConnectException e) {
                        sendErrorToListeners(context_.getString(R.string.no_internet_connection));
                    } catch (HttpResponseException e) {
                        sendErrorToListeners(context_.getString(R.string.server_not_available));
                    }
                    // Reposting here, after success or after either caught failure, keeps location
                    // polling going; the next run happens currentPinsUpdateInterval_ ms later, for
                    // example 5000 in PRECISE mode.
                    pinsUpdateHandler_.postDelayed(pinsUpdateRunnable_, currentPinsUpdateInterval_);
                }
            }
        };
        cameraRequestListener_ = new MFHttpLocalRequestsManager.MFHttpRequestListener() {
            @Override
            public void onRequestCompleted(String requestClassName, MFHttpRequestResult result) {
                // Same parsing and error mapping as the location listener, but nothing is
                // rescheduled: camera requests happen only when requestPinsByMapChanging is
                // called.
                if (requestClassName.equals(GetPinsByPositionMFHttpRequest.class.getName())) {
                    List<Pin> reseivedPins;
                    GetPinsByPositionMFHttpRequest.PinsListParser pinsListParser = new GetPinsByPositionMFHttpRequest.PinsListParser();
                    try {
                        reseivedPins = pinsListParser.parse(result);

                        sendDataToListeners(reseivedPins, cameraCenter_, pinSearchingRadius_, PinsUpdateType.ON_CAMERA_CHANGED);
                    } catch (ConnectException e) {
                        sendErrorToListeners(context_.getString(R.string.no_internet_connection));
                    } catch (HttpResponseException e) {
                        sendErrorToListeners(context_.getString(R.string.server_not_available));
                    }

                }
            }
        };

        // Background looper handed to both request managers; the thread must be started before
        // getLooper, which returns null for a thread that has not started.
        HandlerThread pinsParserThread = new HandlerThread("Pins Parsing Thread");
        pinsParserThread.start();
        Handler pinsParserThreadHandler = new Handler(pinsParserThread.getLooper());

        onLocationChangedRequestManager_ = new MFHttpLocalRequestsManager(context_, pinsParserThreadHandler);
        onLocationChangedRequestManager_.setMFHttpRequestListener(locationRequestListener_);

        onCameraChangedRequestManager_ = new MFHttpLocalRequestsManager(context_, pinsParserThreadHandler);
        onCameraChangedRequestManager_.setMFHttpRequestListener(cameraRequestListener_);

        LocationReportingManager.getInstance(context_).addCoarseLocationListener(this);

        pinSettingsHelper_ = new PinsSettingHelper(context_);

        pinsUpdateRunnable_ = new Runnable() {
            @Override
            public void run() {
                // Reads the latest location at run time instead of reusing userLocation_. With no
                // known location nothing is requested and nothing is reposted, so polling stops
                // until onLocationUpdate or requestPinsByLocation starts it again.
                Location currentLocation = LocationReportingManager.getInstance(context_).getCurrentLocation();
                if (currentLocation != null) {
                    requestPinsByLocation(currentLocation);
                }
            }
        };

        // Created with no Looper argument, so it posts to the looper of the thread running this
        // constructor.
        pinsUpdateHandler_ = new Handler();
    }

    /**
     * The context is used only on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public synchronized static PinManager getInstance(Context context) {
        if (instance_ == null)
            instance_ = new PinManager(context);
        return instance_;
    }

    /**
     * Drops the shared reference, so the next getInstance call builds a new manager with its own
     * listeners and its own HandlerThread.
     */
    public synchronized static void release() {
        instance_ = null;
    }

    @Override
    public void onLocationUpdate(Location location) {
        requestPinsByLocation(location);
    }
    
    @Nonnull
    public synchronized void addPinListener(OnPinsReceivedListener listener) {
        if (listener == null)
            throw new IllegalArgumentException("OnPinsReceivedListener can't be null");
        pinsListeners_.add(listener);
    }

    @Nonnull
    public synchronized void removePinListener(OnPinsReceivedListener listener) {
        if (listener == null)
            throw new IllegalArgumentException("OnPinsReceivedListener can't be null");
        pinsListeners_.remove(listener);
    }

    /**
     * Add's listener which receive an internet's connection errors
     *
     * @param listener that carries about errors
     * @throws java.lang.IllegalArgumentException if listener is null
     */
    @Nonnull
    public synchronized void addPinErrorsListener(OnPinErrorsListener listener) {
        if (listener == null)
            throw new IllegalArgumentException("OnPinErrorsListener can't be null");
        pinErrorsListeners_.add(listener);
    }

    /**
     * Remove's listener which receive an internet's connection errors
     *
     * @param listener that carries about errors
     * @throws java.lang.IllegalArgumentException if listener is null
     */
    @Nonnull
    public synchronized void removePinErrorsListener(OnPinErrorsListener listener) {
        if (listener == null)
            throw new IllegalArgumentException("OnPinErrorsListener can't be null");
        pinErrorsListeners_.remove(listener);
    }

    /**
     * Fields are assigned before the request starts because cameraRequestListener_ reads them when
     * the reply arrives.
     */
    public void requestPinsByMapChanging(LatLng position, double radiusMiles) {
        cameraCenter_ = position;
        pinSearchingRadius_ = radiusMiles;

        final GetPinsByPositionMFHttpRequest getPinsByPositionMFHttpRequest =
                new GetPinsByPositionMFHttpRequest(AuthorizedUserManager.getInstance(context_).getSecretToken(),
                        cameraCenter_, pinSearchingRadius_, true, pinSettingsHelper_.showOnlyFriends());

        onCameraChangedRequestManager_.startRequest(getPinsByPositionMFHttpRequest, MFHttpUtils.HttpRequestsQueueType.PinsRequests);
    }

    public void requestPinsByLocation(Location location) {
        // Clearing the pending poll first means a request started by a location update does not
        // leave an older scheduled poll queued alongside it; the reply to this request reposts it.
        pinsUpdateHandler_.removeCallbacks(pinsUpdateRunnable_);

        userLocation_ = new LatLng(location.getLatitude(), location.getLongitude());

        final GetPinsByPositionMFHttpRequest getPinsByPositionMFHttpRequest =
                new GetPinsByPositionMFHttpRequest(AuthorizedUserManager.getInstance(context_).getSecretToken(),
                        userLocation_, DEFAULT_PIN_SEARCHING_RADIUS, true, pinSettingsHelper_.showOnlyFriends());

        // Location polls go to the ShortRequests queue, while camera requests go to PinsRequests.
        onLocationChangedRequestManager_.startRequest(getPinsByPositionMFHttpRequest, MFHttpUtils.HttpRequestsQueueType.ShortRequests);
    }

    /**
     * Holds the manager's lock while walking the set, as addPinListener and removePinListener do,
     * so listener callbacks run inside that lock.
     */
    private synchronized void sendDataToListeners(List<Pin> receivedPins, LatLng currentPosition, double pinSeachingRadius_, PinsUpdateType pinsUpdateType)
    {
        for (OnPinsReceivedListener listener : pinsListeners_) {
            // The periodic request error state is reset once per listener, just before that
            // listener's delivery; with no listeners it is not reset at all.
            ErrorDialogsManager.getInstance().resetPeriodicRequestErrorState();
            listener.onPinsReceived(receivedPins, currentPosition, pinSeachingRadius_, pinsUpdateType);
        }
    }

    private synchronized void sendErrorToListeners(String errorMessage) {
        for (OnPinErrorsListener listener : pinErrorsListeners_) {
            listener.OnPinErrorsReceived(errorMessage);
        }
    }

    /**
     * Receives the parsed pins with the position and radius they were requested for; the update
     * type tells location polls apart from camera requests.
     */
    public interface OnPinsReceivedListener {
        void onPinsReceived(List<Pin> pins, LatLng currentPosition, double pinSearchingRadius, PinsUpdateType pinsUpdateType);
    }

    public interface OnPinErrorsListener {
        /**
         * Receives a localized message, either for a lost connection or for an unavailable server.
         */
        void OnPinErrorsReceived(String error);
    }
}
