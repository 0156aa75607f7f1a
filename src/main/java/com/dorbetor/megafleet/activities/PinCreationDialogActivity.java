/*
 * Shows a dialog screen for reporting a road event pin of one type at a map location, posts it to
 * the server and hands the created pin back to the caller. createIntent packs the type, location
 * and heading into extras. onCreate reads them, hides the side-of-road choice when it cannot
 * apply, fills the option buttons for the type and wires the request listener. onPostClick turns
 * the checked buttons into options and an azimuth, geocodes the location, then starts a
 * CreatePinMFHttpRequest and keeps a matching EventPin in createdPin_. When the request completes,
 * the listener either stores the returned id on that pin and finishes with RESULT_OK, or shows an
 * error and leaves posting enabled for a retry.
 */
package com.dorbetor.megafleet.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.dorbetor.megafleet.DistanceLocationsUtils;
import com.dorbetor.megafleet.ErrorDialogsManager;
import com.dorbetor.megafleet.GeocoderAsyncTask;
import com.dorbetor.megafleet.LocationReportingManager;
import com.dorbetor.megafleet.R;
import com.dorbetor.megafleet.java.models.EventPin;
import com.dorbetor.megafleet.java.models.EventPin.PinOptionType;
import com.dorbetor.megafleet.java.models.EventPin.PinType;
import com.dorbetor.megafleet.mfhttp.MFHttpEntity;
import com.dorbetor.megafleet.mfhttp.MFHttpLocalRequestsManager;
import com.dorbetor.megafleet.mfhttp.MFHttpRequestResult;
import com.dorbetor.megafleet.mfhttp.MFHttpUtils;
import com.dorbetor.megafleet.mfhttp.MFHttpUtils.HttpRequestsQueueType;
import com.dorbetor.megafleet.mfhttp.webapi.CreatePinMFHttpRequest;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PinCreationDialogActivity extends MegaFleetActivity {
    /**
     * Keys of the result extras read by the caller. KEY_CREATED_PIN is also the saved-state key
     * for createdPin_, so both uses must keep the same value.
     */
    public static final String KEY_CREATED_PIN = "created_pin";
    public static final String KEY_SHOULD_CREATE_PIN = "should_create_pin";

    private static final String REQUEST_MANAGER_STATE_KEY = "request_manager_state";

    /**
     * Limit compared against DistanceLocationsUtils.distanceInMeters between the device and the
     * pin. At this value or above, the side-of-road buttons are hidden, so a pin 150 away already
     * loses them.
     */
    private static final int MAX_DISTANCE_FOR_SIDE_OPTIONS = 150;

    /**
     * Extra keys used only between createIntent and onCreate; renaming one here changes both ends
     * together.
     */
    private static final String KEY_PIN_TYPE = "pinType";
    private static final String KEY_PIN_LOCATION = "pinLocation";
    private static final String KEY_PIN_AZIMUTH = "pinAzimuth";

    /**
     * The azimuth is stored as a float extra. A caller with no heading can pass Float.NaN, which
     * hides the side choice in onCreate and makes getPinAzimuth return NaN.
     */
    public static Intent createIntent(Context context, PinType pinType, LatLng pinLocation, float azimuth) {
        Intent intent = new Intent(context, PinCreationDialogActivity.class);
        intent.putExtra(KEY_PIN_TYPE, pinType);
        intent.putExtra(KEY_PIN_LOCATION, pinLocation);
        intent.putExtra(KEY_PIN_AZIMUTH, azimuth);
        return intent;
    }

    private RadioButton topLeftButton_;
    private RadioButton topCenterButton_;
    private RadioButton topRightButton_;
    private RadioGroup directionButtons_;
    private RadioGroup topButtons_;
    private TextView title_;
    private ImageView icon_;
    private LinearLayout progressView_;
    private Button postButton_;

    /**
     * Drives both the layout built in onCreate and the option mapping in onPostClick, so the two
     * switches must cover types consistently.
     */
    private PinType currentType_;
    /**
     * Rebuilt on every post. Each type's switch adds at most one option, so it holds zero or one
     * entry.
     */
    private ArrayList<PinOptionType> options_;
    private LatLng pinLocation_;
    /**
     * Heading from the intent, NaN when the extra was absent; getPinAzimuth uses it as the base
     * for either side of the road.
     */
    private float azimuth_;
    /**
     * Built when geocoding finishes, just before the request starts, so the listener has a pin to
     * give the server's id. Saved and restored across configuration changes with the request
     * manager's state.
     */
    private EventPin createdPin_;

    /**
     * Runs the create request and reports its result to the listener set in onCreate; its
     * observers are released in onPause or onDestroy.
     */
    private MFHttpLocalRequestsManager requestManager_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_pin_creation_dialog);

        topLeftButton_ = (RadioButton) findViewById(R.id.top_left_button);
        topCenterButton_ = (RadioButton) findViewById(R.id.top_center_button);
        topRightButton_ = (RadioButton) findViewById(R.id.top_right_button);
        directionButtons_ = (RadioGroup) findViewById(R.id.direction_buttons);
        topButtons_ = (RadioGroup) findViewById(R.id.top_buttons);
        title_ = (TextView) findViewById(R.id.title);
        icon_ = (ImageView) findViewById(R.id.icon);
        progressView_ = (LinearLayout) findViewById(R.id.progressView);
        postButton_ = (Button) findViewById(R.id.postButton);

        // The location and type are read without a default, so the caller must always start this
        // screen through createIntent.
        pinLocation_ = getIntent().getParcelableExtra(KEY_PIN_LOCATION);
        currentType_ = (PinType) getIntent().getSerializableExtra(KEY_PIN_TYPE);
        // A missing azimuth falls back to NaN, the value the rest of the class treats as "no
        // heading".
        azimuth_ = getIntent().getFloatExtra(KEY_PIN_AZIMUTH, Float.NaN);

        // Without a current fix the distance cannot be checked, so the side choice is hidden
        // outright.
        Location location = LocationReportingManager.getInstance(this).getCurrentLocation();
        if (location == null) {
            directionButtons_.setVisibility(View.GONE);
        } else {
            double longitude = location.getLongitude();
            double latitude = location.getLatitude();
            LatLng currentLocation = new LatLng(latitude, longitude);

            // Either condition hides the side choice. Example: a pin 200 from the device gives 200
            // >= 150, so the buttons are hidden even with a valid heading; one 40 away with a
            // heading keeps them.
            if (Float.isNaN(azimuth_) || (DistanceLocationsUtils.distanceInMeters(currentLocation, pinLocation_)) >= MAX_DISTANCE_FOR_SIDE_OPTIONS) {
                directionButtons_.setVisibility(View.GONE);
            }
        }

        // DOT_HIDEOUT and ROAD_CLOSED get a layout with no option buttons. A type not listed here
        // keeps the layout's defaults.
        switch (currentType_) {
            case ACCIDENT:
                buildAccidentDialog();
                break;
            case CHAINS_REQUIRED:
                buildChainsDialog();
                break;
            case DOT_HIDEOUT:
                buildDotHideoutDialog();
                break;
            case HAZARD:
                buildHazardDialog();
                break;
            case POLICE:
                buildPoliceDialog();
                break;
            case ROAD_CLOSED:
                buildRoadClosedDialog();
                break;
            case SCALES:
                buildScalesDialog();
                break;
            case TRAFFIC_JAM:
                buildTrafficJamDialog();
                break;
            case WEATHER:
                buildWeatherDialog();
        }

        // A new manager is made on each onCreate; any in-flight request is reattached further down
        // from the saved state.
        requestManager_ = new MFHttpLocalRequestsManager(this);
        requestManager_.setMFHttpRequestListener(new MFHttpLocalRequestsManager.MFHttpRequestListener() {
            public void onRequestCompleted(String className, MFHttpRequestResult result) {
                // Results are matched by request class name, so results from other request classes
                // on this manager are ignored.
                if (className.equals(CreatePinMFHttpRequest.class.getName())) {
                    // The button and progress view are reset before the outcome is examined, so
                    // after an error dialog the user can post again.
                    postButton_.setEnabled(true);
                    postButton_.setClickable(true);
                    progressView_.setVisibility(View.GONE);
                    // Only these three outcomes are handled; any other leaves the dialog open with
                    // posting re-enabled and no message.
                    switch (result.getOutcome()) {

                        case Success:
                            MFHttpEntity<?> entity = result.getEntity();
                            try {
                                // The entity content is parsed as a JSON object. A missing PinId
                                // makes getString throw, which lands in the catch and shows the
                                // server error.
                                JSONObject response = new JSONObject(entity.getContent().toString());

                                createdPin_.setId(response.getString("PinId"));

                                Intent intent = new Intent();
                                // optBoolean yields false when IsCreated is absent, so the caller
                                // sees "should not create" rather than a crash.
                                intent.putExtra(KEY_SHOULD_CREATE_PIN, response.optBoolean("IsCreated"));
                                intent.putExtra(KEY_CREATED_PIN, createdPin_);
                                // The result is set before finish so the caller receives it
                                // together with the pin that now carries the server id.
                                setResult(RESULT_OK, intent);
                                finish();

                            } catch (JSONException e) {
                                Log.e("MegaFleet", "Failed to parse created pin JSON: " + e.getMessage());
                                ErrorDialogsManager.getInstance().showErrorDialog(PinCreationDialogActivity.this, getString(R.string.server_not_available));
                            }
                            break;

                        case ConnectException:
                            ErrorDialogsManager.getInstance().showErrorDialog(PinCreationDialogActivity.this, getString(R.string.no_internet_connection));
                            break;

                        case HttpResponseException:
                            ErrorDialogsManager.getInstance().showErrorDialog(PinCreationDialogActivity.this, getString(R.string.server_not_available));
                            break;
                    }
                }
            }
        });

        // Picks up a request still in flight from before a configuration change, so its result is
        // delivered to this instance, with the pin it is completing.
        if (savedInstanceState != null) {
            createdPin_ = savedInstanceState.getParcelable(KEY_CREATED_PIN);
            requestManager_.restoreSavedState(savedInstanceState.getString(REQUEST_MANAGER_STATE_KEY));
        }
    }

    @Override
    protected void onPause() {
        // Observers are dropped only when the activity is really closing. On a rotation they are
        // released in onDestroy, after the state is saved.
        if (isFinishing()) {
            requestManager_.setMFHttpRequestListener(null);
            requestManager_.releaseObservers();
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate restores the requests and the pin from these keys.
        outState.putString(REQUEST_MANAGER_STATE_KEY, requestManager_.onSaveInstanceState().toString());
        outState.putParcelable(KEY_CREATED_PIN, createdPin_);
    }

    @Override
    protected void onDestroy() {
        // Released only when this instance goes, so one that is merely stopped still gets its
        // result.
        requestManager_.releaseObservers();
        super.onDestroy();
    }

    /**
     * Closing without setResult leaves Android's default RESULT_CANCELED, so the caller receives
     * no pin.
     */
    public void onExitClick(View view) {
        finish();
    }

    /**
     * Posting is disabled until the listener re-enables it, which keeps a second tap from starting
     * a duplicate request.
     */
    public void onPostClick(View view) {
        postButton_.setEnabled(false);
        postButton_.setClickable(false);
        progressView_.setVisibility(View.VISIBLE);
        options_ = new ArrayList<PinOptionType>();

        // getCheckedRadioButtonId returns -1 when nothing is checked, which matches no case below
        // and leaves options_ empty.
        final int checkedTopId = topButtons_.getCheckedRadioButtonId();
        // Read even when the side group is hidden; getPinAzimuth maps an unchecked or hidden group
        // to its default branch.
        final int checkedSideId = directionButtons_.getCheckedRadioButtonId();

        // Only TRAFFIC_JAM and WEATHER map the center button, matching the build methods that
        // leave it visible. DOT_HIDEOUT and ROAD_CLOSED have no case and post with no options.
        switch (currentType_) {
            case ACCIDENT:
                switch (checkedTopId) {
                    case R.id.top_left_button:
                        options_.add(PinOptionType.MINOR);
                        break;
                    case R.id.top_right_button:
                        options_.add(PinOptionType.MAJOR);
                        break;
                }
                break;
            case CHAINS_REQUIRED:
                switch (checkedTopId) {
                    case R.id.top_left_button:
                        options_.add(PinOptionType.ICE_ON_ROAD);
                        break;
                    case R.id.top_right_button:
                        options_.add(PinOptionType.CLEAN_ROAD);
                        break;
                }
                break;
            case HAZARD:
                switch (checkedTopId) {
                    case R.id.top_left_button:
                        options_.add(PinOptionType.ON_ROAD);
                        break;
                    case R.id.top_right_button:
                        options_.add(PinOptionType.ON_SHOULDER);
                        break;
                }
                break;
            case POLICE:
                switch (checkedTopId) {
                    case R.id.top_left_button:
                        options_.add(PinOptionType.VISIBLE);
                        break;
                    case R.id.top_right_button:
                        options_.add(PinOptionType.HIDDEN);
                        break;
                }
                break;
            case SCALES:
                switch (checkedTopId) {
                    case R.id.top_left_button:
                        options_.add(PinOptionType.OPEN);
                        break;
                    case R.id.top_right_button:
                        options_.add(PinOptionType.CLOSE);
                        break;
                }
                break;
            case TRAFFIC_JAM:
                switch (checkedTopId) {
                    case R.id.top_left_button:
                        options_.add(PinOptionType.LIGHT);
                        break;
                    case R.id.top_center_button:
                        options_.add(PinOptionType.MODERATE);
                        break;
                    case R.id.top_right_button:
                        options_.add(PinOptionType.HEAVY);
                        break;
                }
                break;
            case WEATHER:
                switch (checkedTopId) {
                    case R.id.top_left_button:
                        options_.add(PinOptionType.SNOW);
                        break;
                    case R.id.top_center_button:
                        options_.add(PinOptionType.RAIN);
                        break;
                    case R.id.top_right_button:
                        options_.add(PinOptionType.HAIL);
                        break;
                }
        }

        // The request is created only inside onTaskComplete, so the address lines sent to the
        // server are known before posting starts.
        GeocoderAsyncTask getLocationTask =
                new GeocoderAsyncTask() {
                    @Override
                    public void onTaskComplete(String addressLine, String additionalLine) {

                        // TextUtils.isEmpty is true for both null and "", so either kind of failed
                        // lookup is replaced by the default text.
                        if (TextUtils.isEmpty(addressLine)) {
                            addressLine = getString(R.string.pin_creation_dialog_post_geocode_default_value);
                        }
                        if (TextUtils.isEmpty(additionalLine)) {
                            additionalLine = getString(R.string.pin_creation_dialog_post_geocode_default_value);
                        }

                        // The request and the locally kept pin are built from the same values, so
                        // the pin returned to the caller matches what was posted.
                        CreatePinMFHttpRequest request = new CreatePinMFHttpRequest(MFHttpUtils.getMegafleetToken(
                                getApplicationContext()), pinLocation_, currentType_, addressLine, additionalLine, options_,
                                getPinAzimuth(checkedSideId));

                        createdPin_ = new EventPin(pinLocation_, currentType_, addressLine, additionalLine, options_,
                                getPinAzimuth(checkedSideId));

                        // The result returns through the listener set in onCreate, which relies on
                        // createdPin_ having been assigned on the line above.
                        requestManager_.startRequest(request, HttpRequestsQueueType.ShortRequests);
                    }
                };
        // Starts the lookup for the pin's own location, not the device's.
        getLocationTask.execute(pinLocation_);
    }

    /**
     * Maps the chosen side to the heading sent with the pin. NaN stays NaN; "my side" keeps the
     * heading; "other side" turns it by 180 degrees; anything else, including no choice, gives 0.
     */
    private float getPinAzimuth(int checkedSideId) {
        float azimuth;
        if (Float.isNaN(azimuth_)) {
            azimuth = Float.NaN;
        } else {
            switch (checkedSideId) {
                case R.id.my_side_button: {
                    azimuth = azimuth_;
                    break;
                }
                case R.id.other_side_button: {
                    // Opposite side of the road: reverse the heading
                    if (azimuth_ < 180) {
                        // Example: a heading of 30 becomes 210. Adding only below 180 and
                        // subtracting otherwise keeps an input in [0, 360) inside that range.
                        azimuth = azimuth_ + 180;
                    } else {
                        // Example: a heading of 250 becomes 70.
                        azimuth = azimuth_ - 180;
                    }
                    break;
                }
                default: {
                    // Reached with -1 when no side button is checked, including when the group was
                    // hidden in onCreate.
                    azimuth = 0;
                }
            }
        }
        return azimuth;
    }

    /**
     * Each build method sets the title and icon for its type and labels the visible option
     * buttons. Two-option types hide the center button, so onPostClick maps only left and right
     * for them.
     */
    private void buildAccidentDialog() {
        title_.setText(R.string.pin_type_accident);
        icon_.setImageResource(R.drawable.pin_icon_accident);
        topCenterButton_.setVisibility(View.GONE);
        topLeftButton_.setText(R.string.pin_option_accident_minor);
        topLeftButton_.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.img_pin_option_accident_minor, 0, 0);
        topRightButton_.setText(R.string.pin_option_accident_major);
        topRightButton_.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.img_pin_option_accident_major, 0, 0);
    }

    private void buildChainsDialog() {
        title_.setText(R.string.pin_type_chains_required);
        icon_.setImageResource(R.drawable.pin_icon_chains);
        topCenterButton_.setVisibility(View.GONE);
        topLeftButton_.setText(R.string.pin_option_chains_ice);
        topLeftButton_.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.img_pin_option_chains_ice, 0, 0);
        topRightButton_.setText(R.string.pin_option_chains_clean);
        topRightButton_.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.img_pin_option_chains_clean, 0, 0);
    }

    /**
     * All three top buttons are hidden, so nothing can be checked and this type always posts with
     * no options.
     */
    private void buildDotHideoutDialog() {
        title_.setText(R.string.pin_type_dot_hideout);
        icon_.setImageResource(R.drawable.pin_icon_dot);
        topCenterButton_.setVisibility(View.GONE);
        topLeftButton_.setVisibility(View.GONE);
        topRightButton_.setVisibility(View.GONE);
    }

    private void buildHazardDialog() {
        title_.setText(R.string.pin_type_hazard);
        icon_.setImageResource(R.drawable.pin_icon_hazard);
        topCenterButton_.setVisibility(View.GONE);
        topLeftButton_.setText(R.string.pin_option_hazard_on_road);
        topLeftButton_.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.img_pin_option_hazard_on_road, 0, 0);
        topRightButton_.setText(R.string.pin_option_hazard_on_shoulder);
        topRightButton_.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.img_pin_option_hazard_on_shoulder, 0, 0);
    }

    /**
     * POLICE uses the bear strings and icons; onPostClick maps its left button to VISIBLE and its
     * right to HIDDEN.
     */
    private void buildPoliceDialog() {
        title_.setText(R.string.pin_type_bear);
        icon_.setImageResource(R.drawable.pin_icon_bear);
        topCenterButton_.setVisibility(View.GONE);
        topLeftButton_.setText(R.string.pin_option_bear_visible);
        topLeftButton_.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.img_pin_option_bear_visible, 0, 0);
        topRightButton_.setText(R.string.pin_option_bear_hidden);
        topRightButton_.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.img_pin_option_bear_invisible, 0, 0);
    }

    /**
     * Like the hideout dialog, every top button is hidden and onPostClick adds no option for this
     * type.
     */
    private void buildRoadClosedDialog() {
        title_.setText(R.string.pin_type_road_closed);
        icon_.setImageResource(R.drawable.pin_icon_road);
        topCenterButton_.setVisibility(View.GONE);
        topLeftButton_.setVisibility(View.GONE);
        topRightButton_.setVisibility(View.GONE);
    }

    /**
     * The left button maps to OPEN and the right to CLOSE in onPostClick.
     */
    private void buildScalesDialog() {
        title_.setText(R.string.pin_type_truck_scales);
        icon_.setImageResource(R.drawable.pin_icon_scales);
        topCenterButton_.setVisibility(View.GONE);
        topLeftButton_.setText(R.string.pin_option_scales_open);
        topLeftButton_.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.img_pin_option_scales_open, 0, 0);
        topRightButton_.setText(R.string.pin_option_scales_closed);
        topRightButton_.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.img_pin_option_scales_close, 0, 0);
    }

    /**
     * Uses all three top buttons and always hides the side choice, even when onCreate left it
     * visible, so getPinAzimuth falls to its default for this type unless the heading is NaN.
     */
    private void buildTrafficJamDialog() {
        title_.setText(R.string.pin_type_traffic_jam);
        icon_.setImageResource(R.drawable.pin_icon_traffic);
        directionButtons_.setVisibility(View.GONE);
        topLeftButton_.setText(R.string.pin_option_traffic_light);
        topLeftButton_.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.img_pin_option_traffic_light, 0, 0);
        topCenterButton_.setText(R.string.pin_option_traffic_moderate);
        topCenterButton_.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.img_pin_option_traffic_moderate, 0, 0);
        topRightButton_.setText(R.string.pin_option_traffic_heavy);
        topRightButton_.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.img_pin_option_traffic_heavy, 0, 0);
    }

    /**
     * Same three-button layout as the traffic dialog, with the side choice always hidden; left,
     * center and right map to SNOW, RAIN and HAIL.
     */
    private void buildWeatherDialog() {
        title_.setText(R.string.pin_type_weather);
        icon_.setImageResource(R.drawable.pin_icon_weather);
        directionButtons_.setVisibility(View.GONE);
        topLeftButton_.setText(R.string.pin_option_weather_snow);
        topLeftButton_.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.img_pin_option_weather_snow, 0, 0);
        topCenterButton_.setText(R.string.pin_option_weather_rain);
        topCenterButton_.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.img_pin_option_weather_rain, 0, 0);
        topRightButton_.setText(R.string.pin_option_weather_hail);
        topRightButton_.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.img_pin_option_weather_hail, 0, 0);
    }
}
