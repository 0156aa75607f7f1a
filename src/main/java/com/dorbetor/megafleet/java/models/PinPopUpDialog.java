/*
 * Shows a pop-up for a map pin, filled either with a user's profile, friendship and chat actions
 * or with an event's distance, side of road, options and updater, plus open/closed reporting and
 * favoriting for scales. onCreate branches on the pin category, fills the views and starts cursor
 * loaders on the hosting activity's LoaderManager that query the users table by server id;
 * onLoadFinished then refreshes the views from the matching row. Button clicks start HTTP requests
 * through a request manager owned by the dialog, and one shared listener applies each result.
 * setInProgress locks the action buttons and records the dialog in a static map keyed by pin id,
 * so getInstance hands back the same dialog while a request is pending. onCreate has to run before
 * any click, loader or request callback, because those all use the views and the request manager
 * it sets up.
 */
package com.dorbetor.megafleet.java.models;

import android.app.Activity;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.dorbetor.megafleet.AuthorizedUserManager;
import com.dorbetor.megafleet.DistanceLocationsUtils;
import com.dorbetor.megafleet.GeocoderAsyncTask;
import com.dorbetor.megafleet.LocationReportingManager;
import com.dorbetor.megafleet.R;
import com.dorbetor.megafleet.TimeConverter;
import com.dorbetor.megafleet.activities.ChatActivity;
import com.dorbetor.megafleet.activities.MapActivity;
import com.dorbetor.megafleet.activities.UserInfoActivity;
import com.dorbetor.megafleet.android.view.DialogButtonView;
import com.dorbetor.megafleet.android.view.RoundedImageView;
import com.dorbetor.megafleet.android.view.UiHelper;
import com.dorbetor.megafleet.content.database.MegaFleetContentProvider;
import com.dorbetor.megafleet.content.database.UsersTableHelper;
import com.dorbetor.megafleet.content.services.UserInfoUdateService;
import com.dorbetor.megafleet.mfhttp.MFHttpLocalRequestsManager;
import com.dorbetor.megafleet.mfhttp.MFHttpRequestResult;
import com.dorbetor.megafleet.mfhttp.MFHttpUtils;
import com.dorbetor.megafleet.mfhttp.webapi.AcceptFriendshipMFHttpRequest;
import com.dorbetor.megafleet.mfhttp.webapi.AddFavoriteScaleMFHttpRequest;
import com.dorbetor.megafleet.mfhttp.webapi.CreatePinMFHttpRequest;
import com.dorbetor.megafleet.mfhttp.webapi.DeleteFavoriteScaleMFHttpRequest;
import com.dorbetor.megafleet.mfhttp.webapi.SendFriendshipMFHttpRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dialog is its own loader callback, so both cursor loaders it starts report back here through
 * onCreateLoader and onLoadFinished.
 */
public class PinPopUpDialog extends Dialog implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Bundle key that carries the server id of the user to query; onCreateLoader refuses a bundle
     * without it.
     */
    private static final String ID_ON_SERVER_KEY = "id_on_server";
    /**
     * Half-width in degrees of the cone in which two headings count as the same direction;
     * isDirectionEquals excludes both ends of the cone.
     */
    private static final int MAX_AZIMUTH_DIFFERENCE = 45;
    /**
     * Static and shared by every instance: holds only dialogs with a request pending, keyed by pin
     * id, and is written and cleared in setInProgress.
     */
    private static final ConcurrentHashMap<String, PinPopUpDialog> dialogsInProgress_ = new ConcurrentHashMap<String, PinPopUpDialog>();
    /**
     * Both loader ids go to the activity's LoaderManager, and onCreateLoader and onLoadFinished
     * branch on them; USER_LOADER_ID is started for user pins, UPDATER_LOADER_ID for non-scales
     * event pins.
     */
    private final static int USER_LOADER_ID = 0;
    private final static int UPDATER_LOADER_ID = 1;
    private TextView nameTextView_;
    private TextView optionsTextView_;
    private TextView distanceTextView_;
    private TextView measureTextView_;
    private TextView addressTextView_;
    private TextView lastUpdatedTextView_;
    private TextView nicknameTextView_;
    private TextView cityStateName_;
    private Pin pin_;
    private ImageView pictureImageView_;
    private RoundedImageView pictureBackgroundRoundedImageView_;
    private LinearLayout footerDescriptionLinearLayout_;
    private LinearLayout optionalButtonsLinearLayout_;
    private DialogButtonView userVoiceChatButton_;
    private DialogButtonView inviteToBeFriendButton_;
    private DialogButtonView openScalesButton_;
    private DialogButtonView closedScalesButton_;
    private DialogButtonView addToFavoritesButton_;
    private RoundedImageView creatorPhotoRoundedImageView_;
    private Activity activity_;
    /**
     * Set only in the event branch of onCreate and read by setScalePinBorder, so it must be
     * assigned before the border is drawn.
     */
    private long minutesSinceUpdate_;
    private MFHttpLocalRequestsManager requestManager_;
    /**
     * The user last shown; onLoadFinished compares its status with the reloaded row, and the
     * request listener takes its server id for friendship updates.
     */
    private User user_;
    private View progressView_;
    private boolean isInProgress_;
    /**
     * Heading captured once at construction; the side-of-road text compares pin headings against
     * this value, not a live reading.
     */
    private float azimuth_;

    public PinPopUpDialog(Activity activity, Pin pin) {
        super(activity);
        activity_ = activity;
        pin_ = pin;
        // Reads the heading here so it is fixed before onCreate builds the side text.
        azimuth_ = LocationReportingManager.getInstance(activity).getCurrentAzimuth();
    }

    /**
     * Returns the dialog already registered for this pin id, otherwise a new one; a new dialog is
     * not put in the map here but only when setInProgress(true) runs.
     */
    public static PinPopUpDialog getInstance(Activity activity, Pin pin) {
        PinPopUpDialog pinPopUpDialog = dialogsInProgress_.get(pin.getId());
        if (pinPopUpDialog == null) {
            pinPopUpDialog = new PinPopUpDialog(activity, pin);
        }
        return pinPopUpDialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before setContentView, so this line has
        // to stay first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves only the layout's own shapes visible around the
        // content.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.dlg_pin_dialog);

        nameTextView_ = (TextView) findViewById(R.id.incident_name);
        optionsTextView_ = (TextView) findViewById(R.id.incident_side);
        distanceTextView_ = (TextView) findViewById(R.id.incident_distance);
        measureTextView_ = (TextView) findViewById(R.id.incident_measure);
        addressTextView_ = (TextView) findViewById(R.id.incident_address);
        pictureImageView_ = (ImageView) findViewById(R.id.incident_picture);
        pictureBackgroundRoundedImageView_ = (RoundedImageView) findViewById(R.id.incident_picture_background);
        footerDescriptionLinearLayout_ = (LinearLayout) findViewById(R.id.incident_footer_description_linear_layout);
        userVoiceChatButton_ = (DialogButtonView) findViewById(R.id.incident_user_voice_chat_button);
        inviteToBeFriendButton_ = (DialogButtonView) findViewById(R.id.invite_to_be_friend_button);
        optionalButtonsLinearLayout_ = (LinearLayout) findViewById(R.id.incident_optional_buttons_linear_layout);
        creatorPhotoRoundedImageView_ = (RoundedImageView) findViewById(R.id.incident_creator_photo);
        lastUpdatedTextView_ = (TextView) findViewById(R.id.incident_last_updated);
        nicknameTextView_ = (TextView) findViewById(R.id.incident_creator_nickname);
        addToFavoritesButton_ = (DialogButtonView) findViewById(R.id.incident_favorite);
        progressView_ = findViewById(R.id.progressView);
        cityStateName_ = (TextView) findViewById(R.id.city_state_name);

        final ImageButton closeImageButton = (ImageButton) findViewById(R.id.incident_close);
        openScalesButton_ = (DialogButtonView) findViewById(R.id.incident_open_button);
        closedScalesButton_ = (DialogButtonView) findViewById(R.id.incident_closed_button);
        final TextView dash = (TextView) findViewById(R.id.dash);

        closeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        // The manager is created here, so every click handler and the listener that use it work
        // only after onCreate has run.
        requestManager_ = new MFHttpLocalRequestsManager(getContext());
        requestManager_.setMFHttpRequestListener(requestListener_);

        // Only the USER and EVENT categories change the layout; any other category leaves it as
        // inflated with just the close button wired.
        switch (pin_.getPinCategory()) {
            case USER: {
                final UserPin userPin = (UserPin) pin_;
                final User user = userPin.getUser();
                // Reverse geocoding runs only for friends; its road result is ignored and the
                // city/state text is shown once the task finishes.
                if (user.getFriendshipStatus() == User.FriendshipStatus.Friend) {
                    LatLng latLng = userPin.getLocation();

                    GeocoderAsyncTask task = new GeocoderAsyncTask() {
                        @Override
                        public void onTaskComplete(String cityStateInfo, String roadInfo) {
                            cityStateName_.setVisibility(View.VISIBLE);
                            cityStateName_.setText(cityStateInfo);
                        }

                    };
                    task.execute(latLng);
                }

                // Shows the pin's own user data at once; the loader started below replaces it with
                // the users table row when that arrives.
                updateUserPinPopUp(user);

                Bundle params = new Bundle();
                params.putString(ID_ON_SERVER_KEY, user.getIdOnServer());
                // restartLoader discards any existing loader with the same id, so a dialog for
                // another user never receives the previous user's row.
                activity_.getLoaderManager().restartLoader(USER_LOADER_ID, params, this);

            }
            break;
            case EVENT: {
                final EventPin eventPin = (EventPin) pin_;
                // Both scale buttons report a new state through updateScalesPin, which sends the
                // whole pin back with the chosen option.
                openScalesButton_.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateScalesPin(eventPin, EventPin.PinOptionType.OPEN);
                    }
                });
                closedScalesButton_.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateScalesPin(eventPin, EventPin.PinOptionType.CLOSE);
                    }
                });
                // Collects the side-of-road text first and the pin's option titles after it, comma
                // separated.
                StringBuilder optionStringBuilder = new StringBuilder("");

                // Only these types get a my side or other side prefix; other types show their
                // options alone.
                List<EventPin.PinType> typesWithSideOption = new ArrayList<EventPin.PinType>();
                typesWithSideOption.add(EventPin.PinType.ACCIDENT);
                typesWithSideOption.add(EventPin.PinType.CHAINS_REQUIRED);
                typesWithSideOption.add(EventPin.PinType.HAZARD);
                typesWithSideOption.add(EventPin.PinType.POLICE);
                typesWithSideOption.add(EventPin.PinType.SCALES);

                // A NaN heading means the pin has none, so no side text; otherwise my side when
                // the pin points within 45 degrees of the user, other side when within 45 degrees
                // of the reverse, else nothing. For example, pin 90 and user 100 gives my side,
                // user 280 (reverse 100) gives other side, and user 180 gives neither.
                if (typesWithSideOption.contains(eventPin.getType()) && !Float.isNaN(eventPin.getAzimuth())) {
                    if (isDirectionEquals(eventPin.getAzimuth(), azimuth_)) {
                        optionStringBuilder.append(getContext().getString(R.string.incident_distance_my_side));
                    } else if (isDirectionEquals(eventPin.getAzimuth(), calculateOppositeAzimuth(azimuth_))) {
                        optionStringBuilder.append(getContext().getString(R.string.incident_distance_other_side));
                    }
                }
                // Disables the button and enters progress until the listener hears back; the
                // current favorite flag picks between a delete and an add request.
                addToFavoritesButton_.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setInProgress(true);
                        addToFavoritesButton_.setEnabled(false);
                        if (((EventPin) pin_).isFavorite()) {
                            DeleteFavoriteScaleMFHttpRequest deleteFavoriteScaleMFHttpRequest = new DeleteFavoriteScaleMFHttpRequest(MFHttpUtils.getMegafleetToken(getContext()), pin_.getId());
                            requestManager_.startRequest(deleteFavoriteScaleMFHttpRequest, MFHttpUtils.HttpRequestsQueueType.ShortRequests);
                        } else {
                            AddFavoriteScaleMFHttpRequest addFavoriteScaleMFHttpRequest = new AddFavoriteScaleMFHttpRequest(MFHttpUtils.getMegafleetToken(getContext()), pin_.getId());
                            requestManager_.startRequest(addFavoriteScaleMFHttpRequest, MFHttpUtils.HttpRequestsQueueType.ShortRequests);
                        }
                    }
                });

                // Stays 0 without a location fix; setTitle checks the location again and hides the
                // distance views in that case, so the 0 is never shown.
                double distanseInFt = 0;
                Location currentLocation = LocationReportingManager.getInstance(getContext()).getCurrentLocation();
                if (currentLocation != null) {
                    distanseInFt = DistanceLocationsUtils.distanceInFeets(eventPin.getLocation(), currentLocation);
                }

                // Stored in a field because setScalePinBorder reads it later.
                minutesSinceUpdate_ = eventPin.getMinutesSinceUpdate();

                lastUpdatedTextView_.setText(TimeConverter.getStringForMinutesSinceLastUpdate(getContext(), minutesSinceUpdate_));

                setTitle(distanseInFt);

                pictureImageView_.setImageResource(eventPin.getType().getIconId());

                String title;

                // Road info wins as the title; only when it is empty is the type's title used, in
                // upper case.
                if (eventPin.getRoadInfo().isEmpty()) {
                    title = getContext().getString(eventPin.getType().getTitleId()).toUpperCase();
                } else {
                    title = eventPin.getRoadInfo();
                }
                nameTextView_.setText(title);

                if (!eventPin.getAddress().isEmpty()) {
                    addressTextView_.setVisibility(View.VISIBLE);
                    addressTextView_.setText(eventPin.getAddress());
                }

                // For non-scales pins the options follow the side text, so side text plus options
                // A and B reads as side text, A, B.
                if (eventPin.getType() != EventPin.PinType.SCALES) {
                    for (EventPin.PinOptionType option : eventPin.getOptions()) {
                        if (!optionStringBuilder.toString().isEmpty()) {
                            optionStringBuilder.append(", ");
                        }
                        optionStringBuilder.append(getContext().getString(option.getTitleId()));
                    }

                    if (!optionStringBuilder.toString().isEmpty()) {
                        optionsTextView_.setText(optionStringBuilder);
                    } else {
                        optionsTextView_.setVisibility(View.GONE);
                    }

                    // The dash separator appears only when some option or side text is shown.
                    if (!optionStringBuilder.toString().isEmpty()) dash.setVisibility(View.VISIBLE);

                    // Loads the updater's row for the footer and asks UserInfoUdateService to
                    // refresh that same user's info.
                    Bundle bundle = new Bundle();
                    bundle.putString(ID_ON_SERVER_KEY, eventPin.getUpdaterId());
                    activity_.getLoaderManager().restartLoader(UPDATER_LOADER_ID, bundle, this);
                    getContext().startService(UserInfoUdateService.createIntent(getContext(), UserInfoUdateService.UserInfoUpdateLaunchMode.UpdateUserInfo, eventPin.getUpdaterId()));
                } else {
                    // Scale buttons are considered only with a fix and within two miles; each
                    // option may mark the reported state, and the button row is shown when an
                    // option matches the user's direction.
                    if (currentLocation != null && DistanceLocationsUtils.isLessThanTwoMiles(distanseInFt)) {
                        EventPin.PinOptionType userDirection = EventPin.getDirection(LocationReportingManager.getInstance(getContext()).getCurrentAzimuth());
                        for (EventPin.PinOptionType option : eventPin.getOptions()) {
                            // Reports 30 minutes old or more do not mark either button as the
                            // current state.
                            if (eventPin.getMinutesSinceUpdate() < 30) {
                                if (option.equals(EventPin.PinOptionType.CLOSE)) {
                                    closedScalesButton_.setEnabled(false);
                                    openScalesButton_.setEnabled(true);
                                    closedScalesButton_.setBackgroundResource(R.drawable.bg_button_pressed_);
                                    closedScalesButton_.setTextColor(getContext().getResources().getColor(R.color.dark_gray));
                                }
                                if (option.equals(EventPin.PinOptionType.OPEN)) {
                                    openScalesButton_.setEnabled(false);
                                    closedScalesButton_.setEnabled(true);
                                    openScalesButton_.setBackgroundResource(R.drawable.bg_button_pressed_);
                                    openScalesButton_.setTextColor(getContext().getResources().getColor(R.color.dark_gray));
                                }
                            }
                            // UNKNOWN on either side means the directions cannot be compared, so
                            // the buttons are shown anyway; the break stops at the first match,
                            // and options after it are not examined for open/closed state.
                            boolean noDirectionOption = option == EventPin.PinOptionType.UNKNOWN || userDirection == EventPin.PinOptionType.UNKNOWN;
                            if (option.equals(userDirection) || noDirectionOption) {
                                optionalButtonsLinearLayout_.setVisibility(View.VISIBLE);
                                break;
                            }
                        }
                    }
                    // The border and icon are set for every scales pin, near or far, with or
                    // without a location fix.
                    setScalePinBorder(eventPin.getOptions());
                    addToFavoritesButton_.setVisibility(View.VISIBLE);
                    // An existing favorite shows the favorited title without the image; the
                    // listener swaps it back when a delete succeeds.
                    if (eventPin.isFavorite()) {
                        addToFavoritesButton_.setImageVisibility(View.GONE);
                        addToFavoritesButton_.setTitle(getContext().getString(R.string.incident_favorited));
                    }
                }

            }
        }
    }

    public Pin getPin() {
        return pin_;
    }

    /**
     * Adds or subtracts 180 so the result stays in the 0 to 360 range: 30 gives 210, 200 gives 20,
     * and 180 gives 0.
     */
    private float calculateOppositeAzimuth(float azimuth) {
        return azimuth < 180 ? azimuth + 180 : azimuth - 180;
    }

    /**
     * Builds the open window (pin minus 45, pin plus 45) and wraps an end past 0 or 360. When one
     * end wraps, the window spans north, so either bound test is enough. For pin 20 the window is
     * 335 to 65, so user 350 and 60 match and 100 does not. For pin 90 the window is 45 to 135
     * with both tested, so exactly 45 does not match.
     */
    private boolean isDirectionEquals(float pinAzimuth, float userAzimuth) {
        boolean reverted = false;
        boolean isEquals = false;
        float maxAzimuth = pinAzimuth + MAX_AZIMUTH_DIFFERENCE;
        if (maxAzimuth > 360) {
            maxAzimuth -= 360;
            reverted = true;
        }
        float minAzimuth = pinAzimuth - MAX_AZIMUTH_DIFFERENCE;
        if (minAzimuth < 0) {
            minAzimuth += 360;
            reverted = true;
        }
        if (reverted) {
            if (userAzimuth > minAzimuth || userAzimuth < maxAzimuth) {
                isEquals = true;
            }
        } else {
            if (userAzimuth > minAzimuth && userAzimuth < maxAzimuth) {
                isEquals = true;
            }
        }
        return isEquals;
    }

    /**
     * Shows whole miles above the threshold in DistanceLocationsUtils and whole feet otherwise,
     * truncating rather than rounding: 1.9 miles shows 1 and 850.7 feet shows 850. Without a
     * location fix both views become invisible but keep their space in the layout.
     */
    private void setTitle(double distanceInFt) {
        if (LocationReportingManager.getInstance(activity_).getCurrentLocation() == null) {
            distanceTextView_.setVisibility(View.INVISIBLE);
            measureTextView_.setVisibility(View.INVISIBLE);
        } else {
            if (DistanceLocationsUtils.isMoreThanMile(distanceInFt)) {
                double distanceInMiles = DistanceLocationsUtils.feetsToMiles(distanceInFt);
                distanceTextView_.setText(String.valueOf((int) distanceInMiles));
                measureTextView_.setText(getContext().getString(R.string.incident_distance_in_miles));
            } else {
                distanceTextView_.setText(String.valueOf((int) distanceInFt));
                measureTextView_.setText(getContext().getString(R.string.incident_distance_in_feets));
            }
        }
    }

    /**
     * Starts grey with the plain scales icon; only reports under 30 minutes old recolor it, and
     * each OPEN or CLOSE overrides the one before, so the last wins: a list of OPEN then CLOSE
     * ends red.
     */
    private void setScalePinBorder(List<EventPin.PinOptionType> options) {
        pictureImageView_.setImageResource(R.drawable.pin_icon_scales);
        pictureBackgroundRoundedImageView_.setBorderWidth(10);
        pictureBackgroundRoundedImageView_.setBorderColor(getContext().getResources().getColor(R.color.pin_image_border_grey));
        if (minutesSinceUpdate_ < 30 && options.size() > 0) {
            for (EventPin.PinOptionType option : options) {
                if (option.equals(EventPin.PinOptionType.OPEN)) {
                    pictureImageView_.setImageResource(R.drawable.pin_icon_scales_green);
                    pictureBackgroundRoundedImageView_.setBorderColor(getContext().getResources().getColor(R.color.pin_image_border_green));
                } else if (option.equals(EventPin.PinOptionType.CLOSE)) {
                    pictureImageView_.setImageResource(R.drawable.pin_icon_scales_red);
                    pictureBackgroundRoundedImageView_.setBorderColor(getContext().getResources().getColor(R.color.pin_image_border_red));
                }
            }
        }
    }

    /**
     * Runs from onCreate and again on every reload of the user row, so it resets all visibility
     * and listeners each time. Event-only views are hidden and the nickname goes into the measure
     * view.
     */
    private void updateUserPinPopUp(final User user) {
        user_ = user;

        pictureBackgroundRoundedImageView_.setVisibility(View.GONE);
        footerDescriptionLinearLayout_.setVisibility(View.GONE);
        nameTextView_.setVisibility(View.GONE);
        optionsTextView_.setVisibility(View.GONE);
        distanceTextView_.setVisibility(View.GONE);
        measureTextView_.setText(user.getNickname());

        // Friends and users awaiting acceptance get no invite button; Invited gets an accept
        // action and Unknown gets a send action.
        if (user.getFriendshipStatus() == User.FriendshipStatus.Friend
                || user.getFriendshipStatus() == User.FriendshipStatus.WaitingForAcceptance) {
            inviteToBeFriendButton_.setVisibility(View.GONE);
            // Clearing the listener drops a handler set by an earlier call, since the status can
            // change between reloads.
            inviteToBeFriendButton_.setOnClickListener(null);
        } else {
            inviteToBeFriendButton_.setVisibility(View.VISIBLE);
            if (user.getFriendshipStatus() == User.FriendshipStatus.Invited) {
                inviteToBeFriendButton_.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestManager_.startRequest(
                                new AcceptFriendshipMFHttpRequest(MFHttpUtils.getMegafleetToken(
                                        getContext()), user.getIdOnServer()),
                                MFHttpUtils.HttpRequestsQueueType.ShortRequests);
                        setInProgress(true);
                    }
                });
            }
            if (user.getFriendshipStatus() == User.FriendshipStatus.Unknown) {
                inviteToBeFriendButton_.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestManager_.startRequest(
                                new SendFriendshipMFHttpRequest(MFHttpUtils.getMegafleetToken(
                                        getContext()), user.getIdOnServer()),
                                MFHttpUtils.HttpRequestsQueueType.ShortRequests);
                        setInProgress(true);
                    }
                });
            }
        }

        Resources res = getContext().getResources();
        // A cropped placeholder avatar is shown first, so the picture is never blank while the
        // photo loads or if loading fails.
        Bitmap bmImg = BitmapFactory.decodeResource(res, R.drawable.img_no_avatar);
        pictureImageView_.setImageBitmap(UiHelper.getCroppedBitmap(bmImg,
                (int) res.getDimension(R.dimen.user_avatar_pin_pop_up_dialog_size), 5,
                getContext().getResources().getColor(android.R.color.white)));

        // Tapping the avatar opens the user's profile and closes the dialog.
        pictureImageView_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = UserInfoActivity.createIntent(getContext(), user.getIdOnServer());
                getContext().startActivity(intent);
                cancel();
            }
        });
        // An empty URL keeps the placeholder; failed or cancelled loads are ignored, which also
        // leaves it in place.
        if (!user.getPhotoUrl().isEmpty()) {
            ImageLoader.getInstance().loadImage(user.getPhotoUrl(), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    if (bitmap != null) {
                        // Crops the loaded photo with the same size and border settings as the
                        // placeholder so the two look alike.
                        Bitmap userPinPhoto = UiHelper.getCroppedBitmap(bitmap,
                                (int) getContext().getResources().getDimension(R.dimen.user_avatar_pin_pop_up_dialog_size), 5,
                                getContext().getResources().getColor(android.R.color.white));
                        pictureImageView_.setImageBitmap(userPinPhoto);
                    }
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
        }

        // The scales open/closed row never applies to users.
        optionalButtonsLinearLayout_.setVisibility(View.GONE);

        // Chat is made visible only for someone other than the signed-in user, and it opens a new
        // chat with that user before closing the dialog.
        if (!user.getIdOnServer().equals(AuthorizedUserManager.getInstance(activity_).getId())) {
            userVoiceChatButton_.setVisibility(View.VISIBLE);
            userVoiceChatButton_.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = ChatActivity.createNewChatIntent(activity_, user.getIdOnServer());
                    getContext().startActivity(intent);
                    cancel();
                }
            });
        }
    }

    /**
     * Both ids build the same query: the users list rows whose id_on_server matches the bundle
     * value. A missing bundle or id throws, and the throttle allows at most one reload per second.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        switch (id) {
            case USER_LOADER_ID:
            case UPDATER_LOADER_ID: {
                String idOnServer = null;
                if (bundle != null) {
                    idOnServer = bundle.getString(ID_ON_SERVER_KEY);
                }
                if (idOnServer == null) throw new IllegalArgumentException("IdOnServer should be specified.");

                CursorLoader cursorLoader = new CursorLoader(getContext());

                cursorLoader.setUri(MegaFleetContentProvider.CONTENT_URI_USERS_LIST);

                cursorLoader.setSelection("id_on_server=?");
                cursorLoader.setSelectionArgs(new String[] {idOnServer});
                cursorLoader.setUpdateThrottle(1000L);
                return cursorLoader;
            }
            default:
                throw new IllegalArgumentException("Unknown CursorLoader with id: " + id);
        }
    }

    /**
     * An empty cursor changes nothing for either loader, so the pin's own data stays on screen.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        String idOnServer, nickname, email, photoUrl, photoThumbUrl;
        User.FriendshipStatus friendshipStatus;
        boolean isOnline, isBlocked;
        JSONObject positionJson;
        switch (cursorLoader.getId()) {
            case USER_LOADER_ID: {
                // Copies every column into a new User, so the dialog never holds on to the cursor.
                if (cursor.moveToFirst()) {
                    idOnServer = cursor.getString(cursor.getColumnIndex("id_on_server"));
                    nickname = cursor.getString(cursor.getColumnIndex("nickname"));
                    email = cursor.getString(cursor.getColumnIndex("email"));
                    photoUrl = cursor.getString(cursor.getColumnIndex("photo_url"));
                    photoThumbUrl = cursor.getString(cursor.getColumnIndex("photo_thumb_url"));
                    int friendshipStatusColumnIndex = cursor.getColumnIndex("friendship_status");
                    friendshipStatus = User.FriendshipStatus.getFriendshipStatusById(cursor.getInt(friendshipStatusColumnIndex));
                    // Only the stored value 1 counts as true; any other value reads as false.
                    isOnline = cursor.getInt(cursor.getColumnIndex("is_online")) == 1;
                    isBlocked = cursor.getInt(cursor.getColumnIndex("is_blocked")) == 1;
                    positionJson = null;
                    // An empty position column or malformed JSON leaves the position null; a parse
                    // error is only logged.
                    try {
                        String positionJsonString = cursor.getString(cursor.getColumnIndex("position_json"));
                        if (!TextUtils.isEmpty(positionJsonString)) {
                            positionJson = new JSONObject(positionJsonString);
                        }
                    } catch (JSONException e) {
                        Log.e("MegaFleet", "JSON parsing was failed" + e.getMessage());
                    }
                    final User user = new User(idOnServer, nickname, email, photoUrl, photoThumbUrl, friendshipStatus, positionJson, isOnline, isBlocked);
                    // Toasts only on the transitions the listener itself writes through
                    // UsersTableHelper: Unknown to WaitingForAcceptance after a sent invite, and
                    // Invited to Friend after an accept. The very first load finds the status from
                    // the pin's user in user_.
                    if (user_ != null &&
                            ((user_.getFriendshipStatus() == User.FriendshipStatus.Unknown &&
                            user.getFriendshipStatus() == User.FriendshipStatus.WaitingForAcceptance) ||
                            (user_.getFriendshipStatus() == User.FriendshipStatus.Invited &&
                            user.getFriendshipStatus() == User.FriendshipStatus.Friend))) {
                        String toastMessage = getContext().getString(R.string.user_info_friendship_request_sent);
                        Toast.makeText(getContext(), toastMessage, Toast.LENGTH_LONG).show();
                    }
                    updateUserPinPopUp(user);
                }
            }
            break;
            case UPDATER_LOADER_ID: {
                // Fills the footer with the updater's nickname and photo, with the placeholder
                // shown until a photo loads.
                if (cursor.moveToFirst()) {
                    idOnServer = cursor.getString(cursor.getColumnIndex("id_on_server"));
                    nickname = cursor.getString(cursor.getColumnIndex("nickname"));
                    photoUrl = cursor.getString(cursor.getColumnIndex("photo_url"));

                    nicknameTextView_.setText(nickname);
                    creatorPhotoRoundedImageView_.setVisibility(View.VISIBLE);
                    creatorPhotoRoundedImageView_.setImageBitmap(BitmapFactory.decodeResource(getContext().getResources(),
                            R.drawable.img_no_avatar));
                    ImageLoader.getInstance().loadImage(photoUrl, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            if (bitmap != null) {
                                creatorPhotoRoundedImageView_.setImageBitmap(bitmap);
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {

                        }
                    });
                    // Chat is offered for the updater's row unless it is the signed-in user, and
                    // opens with the updater shown.
                    if (!idOnServer.equals(AuthorizedUserManager.getInstance(activity_).getId())) {
                        userVoiceChatButton_.setVisibility(View.VISIBLE);
                        userVoiceChatButton_.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Only event pins start the updater loader, so this cast holds
                                // whenever this listener can be set.
                                EventPin eventPin = (EventPin) pin_;
                                Intent intent = ChatActivity.createNewChatIntent(activity_, eventPin.getUpdaterId());
                                getContext().startActivity(intent);
                            }
                        });
                    }
                }
            }
            break;
            default:
                throw new IllegalArgumentException("Unknown CursorLoader with id: " + cursorLoader.getId());
        }
    }

    /**
     * Values are copied out of the cursor in onLoadFinished, so nothing here holds it and there is
     * nothing to release.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    /**
     * Every completion ends progress first, whatever the outcome. On success it branches on the
     * request class name; connection and HTTP failures show an error dialog, and any other outcome
     * only ends progress.
     */
    private MFHttpLocalRequestsManager.MFHttpRequestListener requestListener_ = new MFHttpLocalRequestsManager.MFHttpRequestListener() {
        @Override
        public void onRequestCompleted(String requestClassName, MFHttpRequestResult requestResult) {
            setInProgress(false);
            switch (requestResult.getOutcome()) {
                case Success: {
                    if (requestClassName.equals(AddFavoriteScaleMFHttpRequest.class.getName())) {
                        addToFavoritesButton_.setEnabled(true);
                        ((EventPin) pin_).setIsFavorite(true);
                        addToFavoritesButton_.setImageVisibility(View.GONE);
                        addToFavoritesButton_.setTitle(getContext().getString(R.string.incident_favorited));
                        Toast.makeText(getContext(), R.string.pin_option_scale_was_added, Toast.LENGTH_SHORT).show();
                    } else if (requestClassName.equals(DeleteFavoriteScaleMFHttpRequest.class.getName())) {
                        addToFavoritesButton_.setEnabled(true);
                        ((EventPin) pin_).setIsFavorite(false);
                        addToFavoritesButton_.setImageResource(R.drawable.img_plus);
                        addToFavoritesButton_.setTitle(getContext().getString(R.string.incident_favorite));
                        Toast.makeText(getContext(), R.string.favorite_scale_was_deleted, Toast.LENGTH_SHORT).show();
                    } else if (requestClassName.equals(CreatePinMFHttpRequest.class.getName())) {
                        ((EventPin) pin_).setUpdateDateTime(System.currentTimeMillis());
                        Intent intent = new Intent(MapActivity.ACTION_UPDATE_PIN);
                        intent.putExtra("pin_for_update_key", (EventPin) pin_);
                        LocalBroadcastManager.getInstance(activity_).sendBroadcast(intent);
                        dismiss();
                    } else if (requestClassName.equals(SendFriendshipMFHttpRequest.class.getName())) {
                        // Writes the new status into the local users table, and the invite button
                        // is hidden at once rather than waiting for a reload.
                        UsersTableHelper.changeUserFriendshipStatus(getContext(), user_.getIdOnServer(), User.FriendshipStatus.WaitingForAcceptance);
                        inviteToBeFriendButton_.setVisibility(View.GONE);
                    } else if (requestClassName.equals(AcceptFriendshipMFHttpRequest.class.getName())) {
                        UsersTableHelper.changeUserFriendshipStatus(getContext(), user_.getIdOnServer(), User.FriendshipStatus.Friend);
                        inviteToBeFriendButton_.setVisibility(View.GONE);
                    }
                }
                break;
                case ConnectException: {

                    // Uses the activity as the context for the error dialog.
                    MegafleetDialog.createErrorDialog(activity_, activity_.getString(R.string.no_internet_connection)).show();
                }
                break;
                case HttpResponseException: {

                    MegafleetDialog.createErrorDialog(activity_, activity_.getString(R.string.server_not_available)).show();
                }
                break;
                default:
                    break;
            }
        }
    };

    /**
     * Setting true disables all four action buttons and setting false enables all four, whatever
     * state they had before the request.
     */
    private void setInProgress(boolean inProgress) {
        addToFavoritesButton_.setEnabled(!inProgress);
        openScalesButton_.setEnabled(!inProgress);
        closedScalesButton_.setEnabled(!inProgress);
        inviteToBeFriendButton_.setEnabled(!inProgress);
        if (inProgress) {
            // This map entry is what lets getInstance return this same dialog for the pin while
            // the request runs; clearing progress removes it.
            dialogsInProgress_.put(pin_.getId(), this);
            progressView_.setVisibility(View.VISIBLE);
        } else {
            dialogsInProgress_.remove(pin_.getId());
            progressView_.setVisibility(View.GONE);
        }
        isInProgress_ = inProgress;
    }

    /**
     * Drops both OPEN and CLOSE and appends the new choice, keeping any other options: UNKNOWN
     * with CLOSE, chosen OPEN, becomes UNKNOWN with OPEN. The full pin is then sent back as a
     * create request.
     */
    private void updateScalesPin(EventPin pin, EventPin.PinOptionType newOption) {
        List<EventPin.PinOptionType> options = pin.getOptions();
        options.remove(EventPin.PinOptionType.CLOSE);
        options.remove(EventPin.PinOptionType.OPEN);
        options.add(newOption);

        CreatePinMFHttpRequest request = new CreatePinMFHttpRequest(
                MFHttpUtils.getMegafleetToken(getContext()),
                pin.getId(),
                pin.getLocation(),
                pin.getType(),
                pin.getAddress(),
                pin.getRoadInfo(),
                options,
                pin.getAzimuth());

        requestManager_.startRequest(request, MFHttpUtils.HttpRequestsQueueType.ShortRequests);
        ((EventPin) pin_).setOptions(options);

        setInProgress(true);
    }

    /**
     * True from the start of a request until the listener reports its completion.
     */
    public boolean isInProgress() {
        return isInProgress_;
    }
}
