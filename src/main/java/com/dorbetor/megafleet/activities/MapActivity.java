/*
 * Drives the main map screen: once the extended map arrives in onMapReady, it draws the user's own
 * marker, the pins fetched for the visible area, and the scales markers kept in a local table. It
 * also opens pop-up dialogs as the user enters or leaves pin areas. Camera moves are debounced
 * into pin requests, and the answers come back through onPinsReceived. There they are diffed
 * against the markers tracked in markers_ and scalesMarkers_, and the changes are applied on the
 * UI thread. Scales are fetched once per onCreate, written to the database, and drawn from there.
 */
package com.dorbetor.megafleet.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.androidmapsextensions.ClusterOptions;
import com.androidmapsextensions.ClusterOptionsProvider;
import com.androidmapsextensions.ClusteringSettings;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.MapFragment;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.OnMapReadyCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.dorbetor.megafleet.AuthorizedUserManager;
import com.dorbetor.megafleet.ErrorDialogsManager;
import com.dorbetor.megafleet.GCMRegistrationHelper;
import com.dorbetor.megafleet.LocationReportingManager;
import com.dorbetor.megafleet.MegaFleetApplication;
import com.dorbetor.megafleet.PinManager;
import com.dorbetor.megafleet.PinNotificationManager;
import com.dorbetor.megafleet.R;
import com.dorbetor.megafleet.android.view.ExtraTextView;
import com.dorbetor.megafleet.android.view.UiHelper;
import com.dorbetor.megafleet.content.database.ChatsTableHelper;
import com.dorbetor.megafleet.content.database.ScalesTableHelper;
import com.dorbetor.megafleet.content.database.UsersTableHelper;
import com.dorbetor.megafleet.content.services.ChatsInfoUpdateService;
import com.dorbetor.megafleet.content.services.UsersSearchService;
import com.dorbetor.megafleet.java.models.EventPin;
import com.dorbetor.megafleet.java.models.EventPin.PinType;
import com.dorbetor.megafleet.java.models.GroupMarkerDialog;
import com.dorbetor.megafleet.java.models.MegafleetDialog;
import com.dorbetor.megafleet.java.models.Pin;
import com.dorbetor.megafleet.java.models.PinPopUpDialog;
import com.dorbetor.megafleet.java.models.PinsDifferenceCalculator;
import com.dorbetor.megafleet.java.models.User;
import com.dorbetor.megafleet.java.models.UserPin;
import com.dorbetor.megafleet.mfhttp.MFHttpLocalRequestsManager;
import com.dorbetor.megafleet.mfhttp.MFHttpRequestResult;
import com.dorbetor.megafleet.mfhttp.MFHttpUtils;
import com.dorbetor.megafleet.mfhttp.webapi.GetScalesMFHttpRequest;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.HttpResponseException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main map screen. It shows the user's own marker, event and user pins, and scales markers, and
 * reacts to location updates, pin notifications and pin downloads. Listener registration is split
 * by lifetime: the short-lived listeners follow onResume/onPause, while the pin, data-change,
 * preference and broadcast listeners registered in onCreate are released in onDestroy.
 */
public class MapActivity extends MegaFleetActivity implements LocationReportingManager.OnLocationUpdatedListener,
        LocationReportingManager.OnLocationErrorListener, PinNotificationManager.OnPinNotificationListener,
        PinManager.OnPinsReceivedListener, PinManager.OnPinErrorsListener, OnMapReadyCallback {

    private static final String TAG = MapActivity.class.getSimpleName();

    /**
     * Broadcast action received through LocalBroadcastManager that asks this screen to redraw one
     * pin. The sender puts the EventPin under PIN_FOR_UPDATE_KEY, and updateMarker rebuilds its
     * marker only if that id is already tracked.
     */
    public static final String ACTION_UPDATE_PIN = MegaFleetApplication.getAppPackageName() + ".ACTION_UPDATE_PIN";

    /**
     * Child indices in the map_search_panel_switcher ViewSwitcher: child 0 shows the search button
     * and child 1 the search panel. They must match the child order in the layout.
     */
    private static final int SEARCH_BUTTON_SWITCHER_ID = 0;
    private static final int SEARCH_PANEL_SWITCHER_ID = 1;

    private static final LatLng DEFAULT_AREA = new LatLng(36.03360034089667, -96.36220883578062); // State of Oklahoma

    /**
     * Zoom levels passed to moveCameraTo. LOCATE_ME_MIN_ZOOM_LEVEL is only a floor in
     * moveCameraToUserMarker, which keeps any closer zoom the user already has.
     */
    private static final int ZOOM_LEVEL_FOR_DEFAULT_AREA = 1;
    private static final int LOCATE_ME_MIN_ZOOM_LEVEL = 12;
    private static final int DEFAULT_ZOOM_LEVEL = 12;

    /**
     * Lower bound, in miles, for the pin search radius returned by calculatePinsSearchingRadius.
     */
    private static final int MIN_PINS_RADIUS = 5;

    /**
     * Whole meters per mile, used to turn map distances into miles with integer division, so 3200
     * m gives 1 mile.
     */
    public static final int METERS_IN_MILE = 1609;

    /**
     * Extras set by createIntent(Context, LatLng). Only onNewIntent reads them, and it needs both
     * to be present to move the camera.
     */
    private static final String EXTRA_LOCATION_LATITUDE = "EXTRA_LOCATION_LATITUDE";
    private static final String EXTRA_LOCATION_LONGITUDE = "EXTRA_LOCATION_LONGITUDE";

    /**
     * Quiet period, in milliseconds, after the last camera change before pins are requested for
     * the new view.
     */
    private static final int LOADING_DELAY = 1000;

    /**
     * Request code matched in onActivityResult to pick up the pin returned by
     * PinCreationDialogActivity.
     */
    private static final int PIN_CREATION_REQUEST_CODE = 13;

    public static final String PIN_FOR_UPDATE_KEY = "pin_for_update_key";

    private GoogleMap map_;
    private Marker userMarker_;
    private EditText searchEdit_;
    private SlidingMenu menuMap_;
    private SlidingMenu menuPin_;
    private TextView friendRequestsBadge_;
    private TextView voiceChatBadge_;
    private BroadcastReceiver friendRequestActionReceiver_;
    private BroadcastReceiver voiceChatActionReceiver_;
    /**
     * Listener and receiver objects are held in fields so onDestroy can unregister the same
     * instances that onCreate registered.
     */
    private AuthorizedUserManager.OnUserDataChangesListener dataChangesListener_;
    private ImageLoadingListener imageLoadingListener_;
    private SharedPreferences.OnSharedPreferenceChangeListener mainSettingsChangeListener_;
    /**
     * Both maps are keyed by pin id: scalesMarkers_ holds scales event pins and markers_ every
     * other pin. They are written on the UI thread but also read off it, for example by
     * loadScalesFromDatabase on the parsing thread, hence the concurrent maps. addMarker checks
     * both maps so an id lands in only one.
     */
    private Map<String, Marker> scalesMarkers_ = new ConcurrentHashMap<String, Marker>();
    private Map<String, Marker> markers_ = new ConcurrentHashMap<String, Marker>();
    /**
     * One open dialog per pin id for pins whose small area the user is inside. onEnterPinsArea
     * fills it so the same pin is not shown twice, and onLeavePinsArea empties it.
     */
    private Map<String, PinPopUpDialog> dialogsForPinsFromSmallArea = new ConcurrentHashMap<String, PinPopUpDialog>();
    /**
     * Replaced wholesale by updateAllMarkers with the user pins from the latest diff.
     */
    private List<UserPin> userPins_ = new ArrayList<UserPin>();
    /**
     * Dialogs for pins whose area was entered: notifiedPinDialog_ covers one pin and
     * notifiedGroupPinDialog_ two or more. onEnterPinsArea merges the single dialog into a group,
     * and onLeavePinsArea turns a group of one back into a single dialog.
     */
    private PinPopUpDialog notifiedPinDialog_;
    private GroupMarkerDialog notifiedGroupPinDialog_;
    private GCMRegistrationHelper gcmHelper_;
    private BroadcastReceiver pinUpdateReceiver_;
    /**
     * Debounce timer for camera changes. It is replaced on each change because a cancelled
     * java.util.Timer cannot schedule new tasks.
     */
    private Timer startLoadingDelayTimer_ = new Timer();


    private static final String CHANGE_PASSWORD_KEY = "change_password_key";

    /**
     * Sends the scales request from onCreate and reports its outcome to the listener set there.
     */
    private MFHttpLocalRequestsManager requestsManager_;

    /**
     * Return Map Activity intent
     *
     * @param context Some Context
     * @return Map Activity intent
     */
    public static Intent createIntent(Context context) {
        // FLAG_ACTIVITY_CLEAR_TOP closes activities stacked above an existing MapActivity when
        // this intent is started.
        Intent intent = new Intent(context, MapActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
    }

    /**
     * Return Map Activity intent
     *
     * @param context    Some Context
     * @param moveToPlace LatLng object to move camera
     * @return Map Activity intent
     */
    public static Intent createIntent(Context context, LatLng moveToPlace) {
        Intent intent = createIntent(context);
        // The position travels as two doubles because onNewIntent rebuilds the LatLng from them.
        intent.putExtra(EXTRA_LOCATION_LATITUDE, moveToPlace.latitude);
        intent.putExtra(EXTRA_LOCATION_LONGITUDE, moveToPlace.longitude);

        return intent;
    }

    public static Intent createIntentToShowResetPasswordErrorDialog(Context context, Boolean isErrorResetPassword) {
        Intent intent = createIntent(context);
        // Read back in onCreate with Bundle.getBoolean, where a true value raises the
        // reset-password error dialog.
        intent.putExtra(CHANGE_PASSWORD_KEY, isErrorResetPassword);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_map);

        // Shared by onResume, onAvatarChanged and updateUserMarker: each finished avatar load is
        // cropped to user_marker_size and becomes the own marker's icon. A load that finishes
        // before userMarker_ exists is dropped, and the next updateUserMarker call starts another
        // load.
        imageLoadingListener_ = new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (userMarker_ != null && loadedImage != null) {
                    Bitmap userProfilePhoto = UiHelper.getCroppedBitmap(
                            loadedImage,
                            (int) getResources().getDimension(R.dimen.user_marker_size), 0, 0);

                    userMarker_.setIcon(makeUserIcon(userProfilePhoto));
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }

        };

        // Without a stored GCM id, the app registers with GCM and loads only the user history.
        // Otherwise it loads the history, the user settings and the notification settings.
        if (TextUtils.isEmpty(AuthorizedUserManager.getInstance(this).getGCMId())) {
            // Get user history
            AuthorizedUserManager.getInstance(this).startLoadUserHistory();

            gcmHelper_ = new GCMRegistrationHelper(this);
            gcmHelper_.register();
        } else {
            // Get user history, settings notification, settings
            AuthorizedUserManager.getInstance(this).startLoadUserHistory();
            AuthorizedUserManager.getInstance(this).startLoadUserSettings();
            AuthorizedUserManager.getInstance(this).startLoadNotificationSettings();
        }

        // Avatar changes restart the image load so the own marker's icon follows them. Error
        // messages from the user manager appear as error dialogs on this screen.
        dataChangesListener_ = new AuthorizedUserManager.OnUserDataChangesListener() {

            @Override
            public void onNicknameChanged(String newNickname) {
            }

            @Override
            public void onAvatarChanged(String avatarUrl) {
               ImageLoader.getInstance().loadImage(avatarUrl, imageLoadingListener_);
            }

            @Override
            public void onErrorHappens(String errorMsg) {
                ErrorDialogsManager.getInstance().showErrorDialog(MapActivity.this, errorMsg);
            }

        };

        AuthorizedUserManager.getInstance(this).registerChangesListener(dataChangesListener_);

        searchEdit_ = (EditText) findViewById(R.id.map_search_edit);
        searchEdit_.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                // IME_NULL is reported for the Enter key. Both it and the search action start a
                // business search and consume the event; other actions fall through to the default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
                    onFindBusinessClick(v);
                    result = true;
                }

                return result;
            }
        });

        ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getExtendedMapAsync(this);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        // SharedPreferences keeps change listeners only weakly, so this one is held in a field to
        // stay registered. Only the satellite and traffic keys re-apply the map settings.
        mainSettingsChangeListener_ = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                                  String key) {
                if (key.equals(getString(R.string.key_satellite_map)) ||
                        key.equals(getString(R.string.key_see_traffic))) {
                    changeMapSettings();
                }
            }
        };

        settings.registerOnSharedPreferenceChangeListener(mainSettingsChangeListener_);

        // Two right-hand sliding menus share the window: menuMap_ for navigation and menuPin_ for
        // choosing a pin type. Touch sliding is off, so they open only through the click handlers
        // and the menu key.
        menuMap_ = new SlidingMenu(this);
        menuMap_.setMode(SlidingMenu.RIGHT);
        menuMap_.setBehindOffsetRes(R.dimen.sliding_menu_offset);
        menuMap_.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        menuMap_.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
        menuMap_.setMenu(R.layout.menu_map);

        // Each badge shows a database count and hides itself at zero. The two receivers below
        // refresh the badges when the user search or chat reset service broadcasts completion.
        friendRequestsBadge_ =  (TextView) findViewById(R.id.map_menu_friends_notification_badge);
        voiceChatBadge_ =  (TextView) findViewById(R.id.map_menu_voice_chat_notification_badge);

        friendRequestActionReceiver_ = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(UsersSearchService.SEARCH_COMPLETED_ACTION)) {
                    updateFriendRequestsBadge();
                }
            }
        };

        voiceChatActionReceiver_ = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(ChatsInfoUpdateService.RESET_COMPLETED_ACTION)) {
                    updateVoiceChatBadge();
                }
            }
        };


        LocalBroadcastManager.getInstance(this).registerReceiver(friendRequestActionReceiver_,
                new IntentFilter(UsersSearchService.SEARCH_COMPLETED_ACTION));
        LocalBroadcastManager.getInstance(this).registerReceiver(voiceChatActionReceiver_,
                new IntentFilter(ChatsInfoUpdateService.RESET_COMPLETED_ACTION));

        menuPin_ = new SlidingMenu(this);
        menuPin_.setMode(SlidingMenu.RIGHT);
        menuPin_.setBehindOffsetRes(R.dimen.sliding_menu_offset);
        menuPin_.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        menuPin_.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
        menuPin_.setMenu(R.layout.menu_pin);

        if (getIntent().getExtras() != null) {
            // Bundle.getBoolean returns false for a missing key, so only intents carrying true for
            // this key show the reset-password error.
            Boolean isErrorResetPassword = getIntent().getExtras().getBoolean(CHANGE_PASSWORD_KEY);
            if (isErrorResetPassword) {
                ErrorDialogsManager.getInstance().showErrorDialog(MapActivity.this,
                        getString(R.string.reset_password_not_available));
            }
        }

        // Rebuilds the marker of a pin edited elsewhere; updateMarker ignores pins whose id is not
        // on the map.
        pinUpdateReceiver_ = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                EventPin pinForUpdate = intent.getParcelableExtra(PIN_FOR_UPDATE_KEY);
                updateMarker(pinForUpdate);
            }
        };

        // Pin downloads reach onPinsReceived from here until onDestroy, even while paused, so
        // markers keep being updated in the background.
        PinManager.getInstance(this).addPinListener(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(pinUpdateReceiver_, new IntentFilter(ACTION_UPDATE_PIN));

        requestsManager_ = new MFHttpLocalRequestsManager(this);
        requestsManager_.setMFHttpRequestListener(new MFHttpLocalRequestsManager.MFHttpRequestListener() {
            @Override
            public void onRequestCompleted(String requestClassName,final MFHttpRequestResult result) {
                // Only a successful response is handled, and only for the scales request; other
                // outcomes and other request classes are ignored.
                switch (result.getOutcome()) {
                    case Success:
                        // getting of scales
                        if(GetScalesMFHttpRequest.class.getName().equals(requestClassName)) {
                            // Parsing and the database writes run on a new thread. The table is
                            // emptied only after parsing succeeds, so a ConnectException or
                            // HttpResponseException from the parser leaves the old rows in place.
                            // Either way the stored rows are then drawn, which posts marker
                            // changes to the UI thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    GetScalesMFHttpRequest.ScalesListParser parser =
                                            new GetScalesMFHttpRequest.ScalesListParser();
                                    try {
                                        List<Pin> scalesPins = parser.parse(result);
                                        ScalesTableHelper.deleteAllScales(MapActivity.this);
                                        ScalesTableHelper.insertOrUpdateScalesList(MapActivity.this, scalesPins);
                                    } catch (ConnectException e) {

                                    } catch (HttpResponseException e) {

                                    }
                                    // If the map is not ready yet, addMarker returns early here.
                                    // onMapReady loads the table again, so the scales still
                                    // appear.
                                    loadScalesFromDatabase();
                                }
                            }).start();
                        }
                        break;
                }
            }
        });

        // Scales are requested once per onCreate, on the pins request queue.
        requestsManager_.startRequest(new GetScalesMFHttpRequest(MFHttpUtils.getMegafleetToken(this)),
                MFHttpUtils.HttpRequestsQueueType.PinsRequests);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Re-centers at DEFAULT_ZOOM_LEVEL on the passed position when both coordinates are
        // present, otherwise on the own marker if it exists. With neither, the camera stays where
        // it is.
        Bundle extras = intent.getExtras();
        if (extras != null && extras.containsKey(EXTRA_LOCATION_LATITUDE)
                && extras.containsKey(EXTRA_LOCATION_LONGITUDE)) {

            double lat = extras.getDouble(EXTRA_LOCATION_LATITUDE);
            double lng = extras.getDouble(EXTRA_LOCATION_LONGITUDE);
            LatLng cameraLocation = new LatLng(lat, lng);
            moveCameraTo(cameraLocation, DEFAULT_ZOOM_LEVEL);

        } else if (userMarker_ != null) {
            moveCameraTo(userMarker_.getPosition(), DEFAULT_ZOOM_LEVEL);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Replays the last known fix so the own marker and its avatar appear at once instead of
        // waiting for the next update.
        if (LocationReportingManager.getInstance(this).getCurrentLocation() != null) {
            onLocationUpdate(LocationReportingManager.getInstance(this).getCurrentLocation());
        }
        LocationReportingManager.getInstance(this).addErrorListener(this);
        LocationReportingManager.getInstance(this).addPreciseLocationListener(this);
        // Pin-area enter and leave callbacks and pin request errors reach this screen only between
        // here and onPause.
        PinNotificationManager.getInstance(this).addPinNotificationListener(this, PinNotificationManager.PRIORITY_HIGH);
        PinManager.getInstance(this).addPinErrorsListener(this);


        // The avatar and the badge counts are reloaded on every resume, so changes made on other
        // screens show up.
        String avatarUrl = AuthorizedUserManager.getInstance(this).getAvatarUrl();

        if (avatarUrl != null) {
            ImageLoader.getInstance().loadImage(avatarUrl, imageLoadingListener_);
        }

        updateFriendRequestsBadge();
        updateVoiceChatBadge();
    }

    @Override
    protected void onPause() {
        // Mirrors onResume so the location, notification and error listeners run only while the
        // screen is in front. super.onPause is called last.
        LocationReportingManager.getInstance(this).removePreciseLocationListener(this);
        LocationReportingManager.getInstance(this).removeErrorListener(this);
        PinNotificationManager.getInstance(this).removePinNotificationListener(this);
        PinManager.getInstance(this).removePinErrorsListener(this);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Listeners registered in onCreate live as long as this instance, whether it finishes or
        // is recreated (a rotation), so they are released here.
        PinManager.getInstance(this).removePinListener(this);
        AuthorizedUserManager.getInstance(this).unregisterChangesListener(dataChangesListener_);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pinUpdateReceiver_);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(friendRequestActionReceiver_);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(voiceChatActionReceiver_);
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(mainSettingsChangeListener_);

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK with the pin creation code is handled. A false should_create_pin first
        // removes an existing marker with the same id, so the returned pin replaces it. In both
        // cases a new marker is added when the map exists.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PIN_CREATION_REQUEST_CODE:

                    boolean shouldCreatePin = data.getBooleanExtra("should_create_pin", true);
                    EventPin pin = data.getParcelableExtra("created_pin");

                    if (!shouldCreatePin && markers_.containsKey(pin.getId())) {
                        markers_.get(pin.getId()).remove();
                        markers_.remove(pin.getId());
                    }

                    if (map_ != null) {
                        Marker marker = map_.addMarker(createMarkerOptions(pin));
                        marker.setData(pin);
                        markers_.put(pin.getId(), marker);
                    }

                    break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        boolean result = true;

        switch (keycode) {
            // The menu key closes the pin menu if it is open, toggles the main menu, hides the
            // keyboard and is consumed. Other keys go to the default handling.
            case KeyEvent.KEYCODE_MENU:
                if (menuPin_.isMenuShowing()) {
                    menuPin_.toggle();
                }
                menuMap_.toggle();
                hideSoftKeyboard();
                break;
            default:
                result = super.onKeyDown(keycode, event);
                break;
        }

        return result;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Runs once the extended map is available. Until then map_ is null, and the marker and
        // camera helpers that check it skip their work.
        map_ = googleMap;

        map_.getUiSettings().setZoomControlsEnabled(false);
        map_.getUiSettings().setCompassEnabled(true);

        // Markers are clustered with cluster size 144, added dynamically, and drawn with the count
        // icons from PinClusterOptionsProvider.
        ClusteringSettings clusteringSetting = new ClusteringSettings();

        clusteringSetting.addMarkersDynamically(true);
        clusteringSetting.clusterSize(144);
        clusteringSetting.clusterOptionsProvider(new PinClusterOptionsProvider());
        map_.setClustering(clusteringSetting);

        // Applies the map type and traffic preferences now, since preference changes before this
        // point found map_ null.
        changeMapSettings();

        map_.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                boolean handled;

                if (marker == null) {
                    handled = true;
                } else {

                    // A cluster opens a group dialog with every pin inside it. The checks below do
                    // not match a cluster, so the click returns false and the map's default click
                    // handling also runs.
                    if(marker.isCluster()) {
                        List<EventPin> pins = new ArrayList<EventPin>();
                        for(Marker pinMarker : marker.getMarkers()) {
                            pins.add((EventPin) pinMarker.getData());
                        }

                        GroupMarkerDialog groupDialog = new GroupMarkerDialog(MapActivity.this, pins);
                        groupDialog.show();

                    }

                    // The own marker opens the profile. Any tracked pin or scales marker opens its
                    // pop-up with the Pin stored through setData.
                    if (marker.equals(userMarker_)) {
                        startActivity(UserProfileActivity.createIntent(MapActivity.this));
                        handled = true;
                    } else if (markers_.containsValue(marker) || scalesMarkers_.containsValue(marker)) {
                        Pin pin = marker.getData();
                        PinPopUpDialog.getInstance(MapActivity.this, pin).show();
                        handled = true;
                    } else {
                        handled = false;
                    }
                }

                return handled;
            }
        });

        map_.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // Target and radius are captured now, on the UI thread, and the request runs on
                // the Timer thread after LOADING_DELAY. For example, with three camera changes 300
                // ms apart, the first two tasks are cancelled and only one request goes out, 1 s
                // after the last change.
                final LatLng pinSearchingPosition = cameraPosition.target;
                final int pinSearchingRadius = calculatePinsSearchingRadius();

                TimerTask loadingTask = new TimerTask() {
                    @Override
                    public void run() {
                        PinManager.getInstance(MapActivity.this).requestPinsByMapChanging(pinSearchingPosition,
                                pinSearchingRadius);
                    }
                };

                startLoadingDelayTimer_.cancel();
                startLoadingDelayTimer_ = new Timer();
                startLoadingDelayTimer_.schedule(loadingTask, LOADING_DELAY);
            }
        });

        // The camera starts over DEFAULT_AREA at ZOOM_LEVEL_FOR_DEFAULT_AREA. The first location
        // update then creates the own marker and moves the camera to it.
        moveCameraTo(DEFAULT_AREA, ZOOM_LEVEL_FOR_DEFAULT_AREA);
        // Draws the scales already stored, covering the case where the parsing thread ran before
        // the map was ready.
        loadScalesFromDatabase();
    }

    @Override
    public void onPlayServiceError(ConnectionResult result) {
        // getErrorDialog can return null for an error code it has no dialog for, so a dialog is
        // shown only when one is returned.
        Dialog dialog =
                GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this, 0);

        if (dialog != null) {
            dialog.show();
        }
    }

    @Override
    public void onLocationServiceError() {
        showEnableLocationServicesDialog();
    }

    private void updateFriendRequestsBadge() {
        // Example: 3 pending friend requests show "3", while 0 hides the badge instead of showing
        // "0".
        int count = UsersTableHelper.getFriendshipRequestsCount(this);
        friendRequestsBadge_.setText("" + count);

        if (count == 0) {
            friendRequestsBadge_.setVisibility(View.GONE);
        } else {
            friendRequestsBadge_.setVisibility(View.VISIBLE);
        }
    }

    private void updateVoiceChatBadge() {
        // Same rule for new chat messages: the text is always set, and visibility follows the
        // count.
        int count = ChatsTableHelper.getNewMessagesCount(this);
        voiceChatBadge_.setText("" + count);

        if (count == 0) {
            voiceChatBadge_.setVisibility(View.GONE);
        } else {
            voiceChatBadge_.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handle click on main menu button
     *
     * @param v Clicked view
     */
    public void onMainMenuClick(View v) {
        menuMap_.showMenu();
    }

    /**
     * Handle click on add pin menu button
     *
     * @param v Clicked view
     */
    public void onAddPinMenuClick(View v) {
        menuPin_.showMenu();
    }

    /**
     * Handle click on search menu button
     *
     * @param v Clicked view
     */
    public void onSearchClick(View v) {
        ((ViewSwitcher) findViewById(R.id.map_search_panel_switcher)).setDisplayedChild(SEARCH_PANEL_SWITCHER_ID);
    }

    /**
     * Handle click on close search menu button
     *
     * @param v Clicked view
     */
    public void onCloseSeachClick(View v) {
        hideSoftKeyboard();
        ((ViewSwitcher) findViewById(R.id.map_search_panel_switcher)).setDisplayedChild(SEARCH_BUTTON_SWITCHER_ID);
    }

    /**
     * Handle click on zoom out button button
     *
     * @param v Clicked view
     */
    public void onZoomOutClick(View v) {
        if (map_ != null) {
            map_.animateCamera(CameraUpdateFactory.zoomOut());
        }
    }

    /**
     * Handle click on zoom in button button
     *
     * @param v Clicked view
     */
    public void onZoomInClick(View v) {
        if (map_ != null) {
            map_.animateCamera(CameraUpdateFactory.zoomIn());
        }
    }

    /**
     * Handle click on locate me button
     *
     * @param v Clicked view
     */
    public void onLocateMeClick(View v) {
        Location location = LocationReportingManager.getInstance(this).getCurrentLocation();

        // Without a known location a centered toast appears. Otherwise the own marker is created
        // or moved, and the camera follows with at least the locate-me zoom.
        if (location == null) {
            Toast toast = Toast.makeText(this, R.string.alert_dialog_unable_determine_location, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            double lat = location.getLatitude();
            double lng = location.getLongitude();
            updateUserMarker(new LatLng(lat, lng));
            moveCameraToUserMarker();
        }
    }

    /**
     * Handle click on profile button
     *
     * @param v Clicked view
     */
    public void onProfileClick(View v) {
        menuMap_.showContent();
        Intent intent = UserProfileActivity.createIntent(this);

        startActivity(intent);
    }

    /**
     * Handle click on favorite scales button
     *
     * @param v Clicked view
     */
    public void onFavoriteScalesClick(View v) {
        menuMap_.showContent();
        Intent intent = FavoriteScalesActivity.createIntent(this);
        startActivity(intent);
    }

    /**
     * Handle click on friends button
     *
     * @param v Clicked view
     */
    public void onFriendsClick(View v) {
        menuMap_.showContent();
        Intent intent = UserListActivity.createIntent(this, UserListActivity.LaunchMode.Friends);

        startActivity(intent);
    }

    /**
     * Handle click on voice chat button
     *
     * @param v Clicked view
     */
    public void onVoiceChatClick(View v) {
        menuMap_.showContent();
        Intent intent = ChatListActivity.createIntent(this);

        startActivity(intent);
    }

    /**
     * Handle click on business search button
     *
     * @param v Clicked view
     */
    public void onFindBusinessClick(View v) {
        menuMap_.showContent();

        // The query is passed on as typed, possibly empty; FindBusinessActivity does the search.
        String searchQuery = searchEdit_.getText().toString();
        Intent intent = FindBusinessActivity.createIntent(this, searchQuery);
        startActivity(intent);
    }

    /**
     * Handle click on alerts button
     *
     * @param v Clicked view
     */
    public void onAlertsClick(View v) {
        menuMap_.showContent();
        startActivity(NotificationsActivity.createIntent(this));
    }

    /**
     * Handle click on invite friend button
     *
     * @param v Clicked view
     */
    public void onInviteFriendClick(View v) {
        menuMap_.showContent();
        startActivity(InviteFriendsActivity.createIntent(this));
    }

    /**
     * Handle click on send suggestion button
     *
     * @param v Clicked view
     */
    public void onSendSuggestionClick(View v) {
        Intent intent = SuggestionsActivity.createIntent(this);
        startActivity(intent);
    }

    /**
     * Handle click on settings button
     *
     * @param v Clicked view
     */
    public void onSettingsClick(View v) {
        menuMap_.showContent();
        startActivity(SettingsActivity.getIntent(this));
    }

    /**
     * Handle click on bear pin button
     *
     * @param v Clicked view
     */
    public void onBearPinClick(View v) {
        // Each pin button closes menuPin_ and starts creation with its own PinType; this one uses
        // POLICE.
        menuPin_.showContent();
        startPinCreation(PinType.POLICE);
    }

    /**
     * Handle click on weather pin button
     *
     * @param v Clicked view
     */
    public void onWeatherPinClick(View v) {
        menuPin_.showContent();
        startPinCreation(PinType.WEATHER);
    }

    /**
     * Handle click on accident pin button
     *
     * @param v Clicked view
     */
    public void onAccidentPinClick(View v) {
        menuPin_.showContent();
        startPinCreation(PinType.ACCIDENT);
    }

    /**
     * Handle click on traffic pin button
     *
     * @param v Clicked view
     */
    public void onTrafficPinClick(View v) {
        menuPin_.showContent();
        startPinCreation(PinType.TRAFFIC_JAM);
    }

    /**
     * Handle click on hazard pin button
     *
     * @param v Clicked view
     */
    public void onHazardPinClick(View v) {
        menuPin_.showContent();
        startPinCreation(PinType.HAZARD);
    }

    /**
     * Handle click on road closed pin button
     *
     * @param v Clicked view
     */
    public void onRoadClosedPinClick(View v) {
        menuPin_.showContent();
        startPinCreation(PinType.ROAD_CLOSED);
    }

    /**
     * Handle click on chains pin button
     *
     * @param v Clicked view
     */
    public void onChainsPinClick(View v) {
        menuPin_.showContent();
        startPinCreation(PinType.CHAINS_REQUIRED);
    }

    /**
     * Handle click on Dot hideout pin button
     *
     * @param v Clicked view
     */
    public void onDotHideoutPinClick(View v) {
        menuPin_.showContent();
        startPinCreation(PinType.DOT_HIDEOUT);
    }

    private void startPinCreation(PinType type) {
        // Pin creation needs a current fix: the pin is placed at the user's location with the
        // current azimuth. The result comes back to onActivityResult under
        // PIN_CREATION_REQUEST_CODE, and without a fix an error dialog appears instead.
        Location userLocation = LocationReportingManager.getInstance(this).getCurrentLocation();

        if (userLocation != null) {
            float azimuth = LocationReportingManager.getInstance(this).getCurrentAzimuth();
            Intent intent = PinCreationDialogActivity.createIntent(this, type, new LatLng(userLocation.getLatitude(), userLocation.getLongitude()), azimuth);
            startActivityForResult(intent, PIN_CREATION_REQUEST_CODE);
        } else {
            MegafleetDialog.createErrorDialog(this, getString(R.string.alert_dialog_unable_determine_location)).show();
        }
    }

    /**
     * synchronized keeps concurrent diff runs apart, while the marker changes themselves are
     * posted to the UI thread by the helpers.
     */
    private synchronized void updateAllMarkers(List<Pin> newPins, LatLng center, double searchRadius) {
        // Both marker maps are copied into one so PinsDifferenceCalculator compares every drawn
        // pin, scales included, with the new pins for this center and radius.
        Map<String, Marker> allMarkers = new ConcurrentHashMap<String, Marker>();
        allMarkers.putAll(markers_);
        allMarkers.putAll(scalesMarkers_);

        PinsDifferenceCalculator.PinsDifferences diffs = PinsDifferenceCalculator.calculate(allMarkers,
                newPins, center, searchRadius);

        userPins_ = diffs.getUsersPins();

        // Updates run first, then additions, then removals. All three post to the UI thread, so
        // they also run there in this order.
        for (Pin pin : diffs.getPinsForUpdating()) {
            updateMarker(pin);
        }

        for (Pin pin : diffs.getPinsForAdding()) {
            addMarker(pin);
        }

        for (Pin pin : diffs.getPinsForRemoving()) {
            removeMarker(pin);
        }

        // User pins with a photo URL get a photo icon, and every user from the diff is written to
        // the users table.
        ArrayList<User> usersFromPins = new ArrayList<User>();
        for (UserPin userPin : userPins_) {
            usersFromPins.add(userPin.getUser());
            if (!userPin.getUser().getPhotoThumbUrl().isEmpty()) {
                updateUserPinIcon(userPin);
            }
        }

        UsersTableHelper.insertOrUpdateUsersInfoIntoDataBase(this, usersFromPins);
    }

    private synchronized void updateMarker(final Pin pin) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the id is in both maps, scalesMarkers_ wins because it is checked last. The
                // marker is removed and re-added rather than edited, so position, icon and data
                // all come from the new pin. map_ is non-null here because ids enter these maps
                // only after map_ is set.
                String pinId = pin.getId();
                Map<String, Marker> markers = null;
                if (markers_.containsKey(pinId)) {
                    markers = markers_;
                }
                if (scalesMarkers_.containsKey(pinId)) {
                    markers = scalesMarkers_;
                }

                if (markers != null) {
                    markers.get(pinId).remove();
                    markers.remove(pinId);

                    Marker newMarker = map_.addMarker(createMarkerOptions(pin));
                    newMarker.setData(pin);
                    // User pins get a fresh cluster group again, as in addMarker.
                    if(pin.getPinCategory() == Pin.PinCategory.USER) {
                        newMarker.setClusterGroup(getUniqueClusterGroupId());
                    }
                    markers.put(pinId, newMarker);
                }
            }
        });
    }

    private void removeMarker(Pin pin) {
        final String id = pin.getId();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only markers_ is searched, so scales markers are left on the map here.
                Marker marker = markers_.remove(id);

                if (marker != null) {
                    marker.remove();
                }
            }
        });
    }

    private void addMarker(final Pin pin) {
        // Pins without a location give null options and are skipped.
        if (map_ == null) {
            return;
        }
        final MarkerOptions options = createMarkerOptions(pin);

        if (options != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The duplicate check runs on the UI thread, where the maps are written, so
                    // two posts for the same id add only one marker.
                    if (!markers_.containsKey(pin.getId()) && !scalesMarkers_.containsKey(pin.getId())) {
                        Marker marker = map_.addMarker(options);
                        marker.setData(pin);
                        if(pin.getPinCategory() == Pin.PinCategory.USER) {
                            marker.setClusterGroup(getUniqueClusterGroupId());
                        }

                        // Scales event pins go to scalesMarkers_ so loadScalesFromDatabase can
                        // find them; all other pins go to markers_.
                        if (pin.getPinCategory() == Pin.PinCategory.EVENT && ((EventPin) pin).getType() == EventPin.PinType.SCALES) {
                            scalesMarkers_.put(pin.getId(), marker);
                        } else {
                            markers_.put(pin.getId(), marker);
                        }
                    }
                }
            });
        }
    }

    private void updateUserPinIcon(final UserPin pin) {

        // loadImageSync blocks the calling thread until the photo is loaded. The photo is cropped,
        // placed in the user_pin_marker layout and rendered to a bitmap here. Only setIcon is
        // posted to the UI thread, and it does nothing if the marker is gone by then.
        Bitmap bitmap = ImageLoader.getInstance().loadImageSync(pin.getUser().getPhotoThumbUrl());
        if (bitmap != null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View markerMaket = inflater.inflate(R.layout.user_pin_marker, null);
            ImageView icon = (ImageView) markerMaket.findViewById(R.id.icon);
            Bitmap userPinPhoto = UiHelper.getCroppedBitmap(
                    bitmap,
                    (int) getResources().getDimension(R.dimen.user_pin_marker_size), 0, 0);

            icon.setImageBitmap(userPinPhoto);
            final BitmapDescriptor userIcon = BitmapDescriptorFactory.fromBitmap(createDrawableFromView(markerMaket));

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Marker userMarker = markers_.get(pin.getId());
                    if(userMarker != null) {
                        userMarker.setIcon(userIcon);
                    }
                }
            });
        }
    }

    private void updateUserMarker(LatLng position) {
        if (map_ == null) {
            return;
        }

        // Later fixes just move the marker. The first fix builds it with the placeholder avatar
        // cropped to user_marker_size and attaches a UserPin whose JSON position has Latitude and
        // Longitude keys. It then gives the marker its own cluster group and moves the camera to
        // it.
        if (userMarker_ != null) {
			userMarker_.setPosition(position);
        } else {
            MarkerOptions markerOptions =
                    new MarkerOptions();

            markerOptions.position(position);

            Bitmap userProfilePhoto = BitmapFactory.decodeResource(getResources(), R.drawable.img_no_avatar);
            userProfilePhoto = UiHelper.getCroppedBitmap(
                    userProfilePhoto, (int) getResources().getDimension(R.dimen.user_marker_size), 0,0);

            markerOptions.icon(makeUserIcon(userProfilePhoto));
            userMarker_ = map_.addMarker(markerOptions);

            JSONObject positionJson = new JSONObject();
            try {
                positionJson.put("Latitude", position.latitude);
                positionJson.put("Longitude", position.longitude);
            } catch (JSONException e) {
                Log.e("MegaFleet", "JSON parsing was failed");
            }

            AuthorizedUserManager user = AuthorizedUserManager.getInstance(this);

            UserPin pin = new UserPin(user.getId(), positionJson, user.getNickName(), null, null, null, "");
            userMarker_.setData(pin);
            userMarker_.setClusterGroup(getUniqueClusterGroupId());
            moveCameraToUserMarker();
        }

		// This runs on every call, so each location update restarts the avatar load. The listener
		// swaps the placeholder for the real photo when the load finishes.
		String avatarUrl = AuthorizedUserManager.getInstance(this).getAvatarUrl();
		if(avatarUrl != null) {
			ImageLoader.getInstance().loadImage(avatarUrl, imageLoadingListener_);
		}
    }

    private void hideSoftKeyboard() {
        // The keyboard is hidden only when a view has focus, since that view's window token is
        // needed.
        View focucedView = getCurrentFocus();
        if (focucedView != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(focucedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void showEnableLocationServicesDialog() {
        // Builds an untitled, transparent-background dialog from dlg_location_disabled. OK opens
        // the system location source settings and closes the dialog, while Cancel only closes it.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dlg_location_disabled);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);

        Button okButton = (Button) dialog.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
                dialog.cancel();
            }
        });

        Button cancelButton = (Button) dialog.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();
    }

    private void moveCameraToUserMarker() {
        if (userMarker_ != null) {
            // Zoom is raised to at least 12 but never lowered: at zoom 8 the camera goes to 12,
            // and at 15 it stays at 15. map_ is non-null whenever userMarker_ is, because
            // updateUserMarker returns before creating the marker if there is no map.
            float zoomLevel = (map_.getCameraPosition().zoom < LOCATE_ME_MIN_ZOOM_LEVEL) ? LOCATE_ME_MIN_ZOOM_LEVEL
                    : map_.getCameraPosition().zoom;
            moveCameraTo(userMarker_.getPosition(), zoomLevel);
        }
    }

    /**
     * Every camera move is animated, and it is skipped before the map is ready.
     */
    private void moveCameraTo(LatLng location, float zoomLevel) {
        if (map_ != null) {
            map_.animateCamera(CameraUpdateFactory.newLatLngZoom(location, zoomLevel));
        }
    }

    /**
     * Called for each precise fix while resumed, and once from onResume with the last known fix.
     */
    @Override
    public void onLocationUpdate(Location location) {

        Double lat = location.getLatitude();
        Double lng = location.getLongitude();
        updateUserMarker(new LatLng(lat, lng));
    }

    /**
     * Returns null when the pin has no location. User pins get the default user icon, which
     * updateUserPinIcon later replaces when a photo exists. Other event types use their own icon
     * id, and other categories get a position only.
     */
    private MarkerOptions createMarkerOptions(Pin pin){
        MarkerOptions options = new MarkerOptions();
        LatLng pinLocation = pin.getLocation();
        if (pinLocation == null) {
            options = null;
        } else {
            options.position(pinLocation);
            switch (pin.getPinCategory()) {
                case USER:
                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.bg_pin_user_default));
                    break;
                case EVENT:
                    EventPin eventPin = (EventPin) pin;
                    if (eventPin.getType().equals(EventPin.PinType.SCALES)) {
                        options.icon(BitmapDescriptorFactory.fromResource(R.drawable.bg_pin_icon_scales));

                        // A scales pin keeps the plain icon unless it was updated less than 30
                        // minutes ago and has options; then the last OPEN or CLOSE in the list
                        // wins. For example, [OPEN, CLOSE] gives red and [CLOSE, OPEN] gives
                        // green.
                        if (eventPin.getMinutesSinceUpdate() < 30 && eventPin.getOptions().size() > 0) {
                            for (EventPin.PinOptionType option : eventPin.getOptions()) {
                                if (option.equals(EventPin.PinOptionType.OPEN)) {
                                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.bg_pin_icon_scales_green));
                                } else if (option.equals(EventPin.PinOptionType.CLOSE)) {
                                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.bg_pin_icon_scales_red));
                                }
                            }
                        }

                    } else {
                        options.icon(BitmapDescriptorFactory.fromResource(eventPin.getIconId()));
                    }
                    break;
            }

        }

        return options;
    }

    /**
     * Puts the cropped photo into item_pin_user_marker and renders that layout to a bitmap
     * descriptor for the own marker.
     */
    private BitmapDescriptor makeUserIcon(Bitmap iconBitmap) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View marker = inflater.inflate(R.layout.item_pin_user_marker, null);

        ImageView icon = (ImageView) marker.findViewById(R.id.pin_user_marker_icon);

        icon.setImageBitmap(iconBitmap);

        return BitmapDescriptorFactory.fromBitmap(createDrawableFromView(marker));

    }

    private Bitmap createDrawableFromView(View view) {
        // Renders a detached view to a bitmap. The screen size in pixels is passed straight to
        // measure, and without mode bits those specs are UNSPECIFIED, so the view takes its
        // natural wrap-content size. That measured size then sets the bitmap size, and ARGB_8888
        // keeps transparency.
        DisplayMetrics displayMetrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }

    private void changeMapSettings() {
        if (map_ != null) {
            // Both preferences default to false, which gives a normal map without traffic.
            Boolean mapSatellite = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.key_satellite_map), false);
            if(mapSatellite) {
                map_.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            } else {
                map_.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
            boolean traffic = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.key_see_traffic), false);
            map_.setTrafficEnabled(traffic);
        }
    }

    /**
     * Returns 0 before the map exists. Otherwise it measures the visible region's diagonal,
     * northeast to southwest, in meters and turns it into whole miles with a floor of
     * MIN_PINS_RADIUS. For example, a 40,000 m diagonal gives 40000 / 1609 = 24 miles, while a
     * 6,000 m diagonal gives 3, which is raised to 5.
     */
    private int calculatePinsSearchingRadius() {
        int radius = 0;
        if (map_ != null) {
            LatLngBounds visibleRegionBounds = map_.getProjection().getVisibleRegion().latLngBounds;
            float[] results = new float[3];

            Location.distanceBetween(
                    visibleRegionBounds.northeast.latitude, visibleRegionBounds.northeast.longitude,
                    visibleRegionBounds.southwest.latitude, visibleRegionBounds.southwest.longitude, results);


            radius = (int) results[0] / METERS_IN_MILE;
            if (radius < MIN_PINS_RADIUS) {
                radius = MIN_PINS_RADIUS;
            }
        }

        return radius;
    }

    @Override
    public void onEnterPinsArea(List<EventPin> enteredPins, List<EventPin> enteredPinsForSmallArea) {
        // Any entered pin, from the large or small area, plays the alert sound chosen in
        // preferences; the value none turns it off. The name must match a raw resource. The player
        // starts when asynchronous preparation finishes and releases itself on completion, and
        // setup errors are only logged.
        if (enteredPins.size() > 0 || (enteredPinsForSmallArea.size() > 0)) {
            String soundName = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.key_alert_sound), "horn");

            if (!soundName.equals("none")) {

                Uri sound = Uri.parse("android.resource://" + getPackageName() + "/raw/" + soundName);

                MediaPlayer mp = new MediaPlayer();
                mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });

                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });

                try {
                    mp.setDataSource(this, sound);
                    mp.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                    mp.prepareAsync();
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "IllegalArgumentException : " + e.getMessage());
                } catch (SecurityException e) {
                    Log.e(TAG, "SecurityException : " + e.getMessage());
                } catch (IllegalStateException e) {
                    Log.e(TAG, "IllegalStateException : " + e.getMessage());
                } catch (IOException e) {
                    Log.e(TAG, "IOException : " + e.getMessage());
                }
            }
        }

        // With a group dialog showing, the entered pins, plus the pin of a still-showing single
        // dialog, are appended to it. Otherwise only the first entered pin is considered. It opens
        // a single dialog, or both pins move into a new group dialog if a single dialog for a
        // different pin is open; if that same pin is already showing, nothing changes.
        if (enteredPins.size() > 0) {
            if (notifiedGroupPinDialog_ != null && notifiedGroupPinDialog_.isShowing()) {
                if (notifiedPinDialog_ != null && notifiedPinDialog_.isShowing()) {
                    EventPin notifiedPin = (EventPin) notifiedPinDialog_.getPin();
                    if (!enteredPins.contains(notifiedPin)) {
                        // This adds to the list that the caller passed in.
                        enteredPins.add(notifiedPin);
                    }
                }

                addPinsToGroupDialog(enteredPins);
            } else {
                final EventPin eventPin = enteredPins.get(0);

                if (notifiedPinDialog_ != null && notifiedPinDialog_.isShowing()) {
                    if (!eventPin.equals(notifiedPinDialog_.getPin())) {

                        List<EventPin> pins = new ArrayList<EventPin>();
                        pins.add(eventPin);
                        pins.add((EventPin) notifiedPinDialog_.getPin());
                        notifiedPinDialog_.dismiss();
                        notifiedPinDialog_ = null;
                        addPinsToGroupDialog(pins);
                    }
                } else {
                    notifiedPinDialog_ = new PinPopUpDialog(this, eventPin);
                    notifiedPinDialog_.show();
                }
            }
        }

        // Small-area pins each get their own dialog, at most one per pin id, kept apart from the
        // single and group dialogs above.
        if (enteredPinsForSmallArea.size() > 0) {
            for (EventPin pin : enteredPinsForSmallArea) {
                if (!dialogsForPinsFromSmallArea.containsKey(pin.getId())) {
                    PinPopUpDialog pinDialog = new PinPopUpDialog(this, pin);
                    pinDialog.show();
                    dialogsForPinsFromSmallArea.put(pin.getId(), pinDialog);
                }
            }
        }
    }

    @Override
    public void onLeavePinsArea(List<EventPin> leavedPins, List<EventPin> leavedPinsForSmallArea) {

        // Closes the small-area dialog of each pin the user left.
        if (leavedPinsForSmallArea.size() > 0) {
            for (EventPin pin : leavedPinsForSmallArea) {
                if (dialogsForPinsFromSmallArea.containsKey(pin.getId())) {
                    dialogsForPinsFromSmallArea.get(pin.getId()).dismiss();
                    dialogsForPinsFromSmallArea.remove(pin.getId());
                }
            }
        }

        // A showing single dialog closes when its pin is among those left. Otherwise the group
        // dialog drops the pins that were left: with one pin remaining it is replaced by a single
        // dialog for that pin, and with none it just closes. For example, leaving B and C from
        // group [A, B, C] leaves [A], so A's single dialog opens and the group closes.
        if (notifiedPinDialog_ != null && notifiedPinDialog_.isShowing()) {
            final Pin pin = notifiedPinDialog_.getPin();
            if (leavedPins.contains(pin)) {
                notifiedPinDialog_.dismiss();
                notifiedPinDialog_ = null;
            }
        } else if (notifiedGroupPinDialog_ != null && notifiedGroupPinDialog_.isShowing()) {
            notifiedGroupPinDialog_.removePins(leavedPins);
            if (notifiedGroupPinDialog_.getPinsQuantity() < 2) {
                if (notifiedGroupPinDialog_.getPinsQuantity() == 1) {
                    EventPin eventPin = notifiedGroupPinDialog_.getPins().get(0);
                    notifiedPinDialog_ = new PinPopUpDialog(this, eventPin);
                    notifiedPinDialog_.show();
                }

                notifiedGroupPinDialog_.dismiss();
                notifiedGroupPinDialog_ = null;
            }
        }

    }

    /**
     * Creates the group dialog when none is showing; while one shows, pins are appended to it.
     */
    private void addPinsToGroupDialog(List<EventPin> pins) {
        // A group dialog that exists but is no longer showing counts as absent and is replaced by
        // a new one.
        if (notifiedGroupPinDialog_ == null || !notifiedGroupPinDialog_.isShowing()) {
            notifiedGroupPinDialog_ = new GroupMarkerDialog(this, pins);
            notifiedGroupPinDialog_.show();
        } else {
            notifiedGroupPinDialog_.addPins(pins);
        }
    }

    /**
     * Defines new group id. Call this method when new marker is added toh the map.
     *
     * @return New unique group id
     */
    private int getUniqueClusterGroupId() {
        // Returns one more than the largest group id among all markers on the map, so no other
        // marker holds it; before the map exists it returns 0. For example, groups {0, 2, 5} give
        // 6. Collections.max needs a non-empty set, and every caller here has just added a marker
        // to the map.
        int result;

        if(map_ == null) {
            result = 0;
        } else {
            Set<Integer> groupIds = new HashSet<>();
            for (Marker marker : map_.getMarkers()) {
                groupIds.add(marker.getClusterGroup());
            }

            int maxGroupId = Collections.max(groupIds);
            result = maxGroupId + 1;
        }

       return result;
    }

    @Override
    public void onPinsReceived(List<Pin> pins, LatLng location, double radius, PinManager.PinsUpdateType updateType) {
        // Marker diffing runs first. Scales pins in the result are then saved one by one, so later
        // loadScalesFromDatabase calls draw them too.
        updateAllMarkers(pins, location, radius);
        for (Pin pin : pins) {
            if (pin instanceof EventPin && ((EventPin) pin).getType() == EventPin.PinType.SCALES) {
                ScalesTableHelper.insertOrUpdateScale(this, pin);
            }
        }
    }

    @Override
    public void OnPinErrorsReceived(String description) {
        // Pin request errors become error dialogs only while the screen is resumed, the only time
        // this listener is registered.
        ErrorDialogsManager.getInstance().showErrorDialog(this, description);
    }

    private void loadScalesFromDatabase(){
        // Existing scales markers are rebuilt and new ones added. Both helpers post their work to
        // the UI thread, so this can run on the parsing thread. Scales missing from the table are
        // not removed here.
        List<Pin> scalesPins = ScalesTableHelper.getScalesFromCursor(this,
                ScalesTableHelper.getAllScales(this));
        for (Pin pin : scalesPins) {
            if (scalesMarkers_.containsKey(pin.getId())) {
                updateMarker(pin);
            } else {
                addMarker(pin);
            }
        }
    }

    /**
     * Builds cluster icons showing the marker count, caching up to 128 icons keyed by count so
     * each count is rendered once while cached.
     */
    private class PinClusterOptionsProvider implements ClusterOptionsProvider {
        private LruCache<Integer, BitmapDescriptor> cache_;
        private ClusterOptions clusterOptions_;

        private PinClusterOptionsProvider() {
            // Anchor 0.5, 0.5 centers the icon on the cluster position. One ClusterOptions
            // instance is reused, with its icon replaced on every call.
            cache_ = new LruCache<Integer, BitmapDescriptor>(128);
            clusterOptions_ =new ClusterOptions().anchor(0.5f, 0.5f);
        }

        @Override
        public ClusterOptions getClusterOptions(List<Marker> markers) {
            ClusterOptions result;

            int markersCount = markers.size();
            // Example: the first cluster of 7 markers inflates group_pin_marker, writes 7, renders
            // it and caches the icon; later clusters of 7 reuse that icon.
            BitmapDescriptor cachedIcon = cache_.get(markersCount);
            if(cachedIcon != null) {
                result = clusterOptions_.icon(cachedIcon);
            } else {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.group_pin_marker, null);
                ExtraTextView quantityView = (ExtraTextView) view.findViewById(R.id.pins_quantity);
                quantityView.setText(String.valueOf(markersCount));

                Bitmap bitmap = createDrawableFromView(view);

                BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bitmap);
                cache_.put(markersCount, icon);

                result= clusterOptions_.icon(icon);
            }

            return result;
        }
    }

}
