/*
 * Drives the signed-in map screen under Robolectric against the real HTTP test server, with the
 * other users and their pins made straight on the server through Host. Each test first calls
 * Host.reset, signs a user in, builds MapActivity and feeds it a simulated GPS location. It then
 * polls with Host.until or Host.later until markers, badges, dialogs, toasts or server state show
 * the expected outcome. Pins and positions are placed in degrees north of the test's own random
 * point here_. The private helpers find the GoogleMap, its markers and the newest shown dialogs,
 * and click views by their visible text as a user would.
 */
package com.dorbetor.megafleet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.MapFragment;
import com.androidmapsextensions.Marker;
import com.dorbetor.megafleet.activities.*;
import com.dorbetor.megafleet.java.models.EventPin;
import com.dorbetor.megafleet.java.models.EventPin.PinOptionType;
import com.dorbetor.megafleet.java.models.EventPin.PinType;
import com.dorbetor.megafleet.java.models.Pin;
import com.dorbetor.megafleet.java.models.PinPopUpDialog;
import com.dorbetor.megafleet.mfhttp.MFHttpContentProvider;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

/**
 * The map's jobs, signed in, against the stand-in server. Others' pins and users come from other
 * users through the server; each test works around its own random place in the south-east, away
 * from the server's places.
 */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {
    /**
     * Base of every server path used here; it is the same base that Host and ChatPal use, so all
     * three reach the same server.
     */
    static final String API = "http://api-host.example/api/";
    /**
     * JUnit makes a new instance for each test, so each test gets its own point: latitude 30 to 34
     * and longitude -88 to -82 (nextDouble 0.5 gives 32, -85). Offsets elsewhere are in degrees of
     * latitude, where 0.0145 is about one mile.
     */
    private final LatLng here_ = new LatLng(30 + new Random().nextDouble() * 4, -88 + new Random().nextDouble() * 6);

    @Before
    public void setUp() throws Exception {
        // Runs before anything touches the app's singletons, so a test never sees users, services
        // or broadcast receivers left over from a previous test in the same sandbox.
        Host.reset();
    }

    @Test
    public void firstStartRegistersForPushAndLoadsSettings() throws Exception {
        String mine = Host.signIn(Host.unique("map"));
        // Both settings are stored on the server before the activity exists, so the screen can
        // only learn them from its own first load.
        Host.call("PUT", API + "Users/Settings", mine, new JSONObject().put("IsSatteliteMapEnabled", true).toString());
        Host.call("POST", API + "Users/NotificationSettings", mine,
                new JSONArray().put(new JSONObject().put("TypeCode", "2").put("NotificationRadius", 5)).toString());
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        // The radius of 5 sent for TypeCode "2" has to arrive in the notification preferences
        // under the POLICE key, and the satellite flag has to switch the map type; only then has
        // the first load finished.
        Host.until(() -> "5".equals(Host.app().getSharedPreferences("notifications_preferences", 0).getString("POLICE", null))
                && map(activity).getMapType() == GoogleMap.MAP_TYPE_SATELLITE);
        // Push registration must have sent the device's GCM id to the server as DeviceToken.
        assertEquals(AuthorizedUserManager.getInstance(Host.app()).getGCMId(),
                new JSONObject(Host.call("GET", API + "Users/Settings", mine, null)).getString("DeviceToken"));
    }

    @Test
    public void liveMapShowsPinsUsersScalesAndBadges() throws Exception {
        String mine = Host.signIn(Host.unique("map"));
        String myId = Host.id(mine);
        String other = signUp();
        String otherId = Host.id(other);
        // The other user stands 0.01 north and its police pin (option "11") sits 0.02 north; the
        // friendship request and the voice message in a new chat should each make a badge read 1.
        position(other, 0.01);
        String pin = createPin(other, "2", 0.02, "11");
        Host.call("POST", API + "Friendship/Send/" + myId, other, null);
        Host.voiceMessage(other, new JSONObject(Host.call("POST", API + "Chat/Create", other,
                new JSONArray().put(myId).toString())).getString("ChatId"));
        // Waits until the authorized user's id is known, because the test looks up the user's own
        // marker by that id.
        Host.until(() -> myId.equals(AuthorizedUserManager.getInstance(Host.app()).getId()));
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        fix(0);
        TextView requests = activity.findViewById(R.id.map_menu_friends_notification_badge);
        TextView chats = activity.findViewById(R.id.map_menu_voice_chat_notification_badge);
        Host.until(() -> marker(activity, pin) != null && marker(activity, otherId) != null && marker(activity, myId) != null
                && "1".equals(requests.getText().toString()) && "1".equals(chats.getText().toString()));
        // This test creates no scales, so a SCALES marker can only come from pins the server
        // already holds.
        boolean scales = false;
        for (Marker marker : map(activity).getMarkers()) {
            scales |= marker.getData() instanceof EventPin && ((EventPin) marker.getData()).getType() == PinType.SCALES;
        }
        assertTrue(scales);

        // The answer changes: the pin is updated and the other user hides; the own marker follows.
        createPin(other, "2", 0.02, "12", "Id", pin);
        Host.call("PUT", API + "Users/Settings", other, new JSONObject().put("IsVisibleOnMap", false).toString());
        // A new location 0.001 north; the user's own marker has to move to exactly that latitude,
        // within a 1e-9 tolerance.
        fix(0.001);
        Host.until(() -> marker(activity, otherId) == null
                && ((EventPin) marker(activity, pin).getData()).getOptions().contains(PinOptionType.HIDDEN));
        assertEquals(here_.latitude + 0.001, marker(activity, myId).getPosition().latitude, 1e-9);
    }

    @Test
    public void controlsOpenMenusZoomLocateAndSearch() throws Exception {
        Host.signIn(Host.unique("map"));
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        // Runs startup work once, so the checks below happen before any location has arrived.
        Host.step();
        // No fix yet: "Me" and a report say so.
        String noFix = activity.getString(R.string.alert_dialog_unable_determine_location);
        click(activity, R.string.map_locate_me);
        assertEquals(noFix, ShadowToast.getTextOfLatestToast());
        click(activity, R.string.map_add_pin);
        click(activity, R.string.pin_type_hazard);
        // With no location yet, reporting a hazard shows the same message as locate-me, but in a
        // dialog instead of a toast.
        assertEquals(noFix, text(dialogWith(R.id.message), R.id.message));
        dialogWith(R.id.message).dismiss();

        float zoom = map(activity).getCameraPosition().zoom;
        // The zoom buttons are found by their "+" and "-" labels; each changes the camera zoom by
        // one step, so after both the zoom is back where it started.
        click(activity, "+");
        assertEquals(zoom + 1, map(activity).getCameraPosition().zoom, 0.01);
        click(activity, "-");
        assertEquals(zoom, map(activity).getCameraPosition().zoom, 0.01);

        Object[][] menu = {{R.string.menu_profile, UserProfileActivity.class}, {R.string.menu_favorite_scales, FavoriteScalesActivity.class},
                {R.string.user_list_friends, UserListActivity.class}, {R.string.menu_voice_chat, ChatListActivity.class},
                {R.string.menu_alerts, NotificationsActivity.class}, {R.string.menu_invite_friends, InviteFriendsActivity.class},
                {R.string.menu_send_suggestion, SuggestionsActivity.class}, {R.string.settings, SettingsActivity.class}};
        // Each menu row must start its own activity; getNextStartedActivity removes the intent it
        // returns, so every pass reads only the intent from its own click.
        for (Object[] item : menu) {
            click(activity, R.string.map_menu);
            click(activity, (Integer) item[0]);
            assertEquals(((Class<?>) item[1]).getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // The hardware menu key has to open the same menu that the on-screen button opens.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertNotNull(find(activity, activity.getString(R.string.menu_profile)));

        click(activity, R.string.map_search);
        EditText search = activity.findViewById(R.id.map_search_edit);
        assertTrue(search.isShown());
        search.setText("diesel");
        // The search action hands the typed query to FindBusinessActivity under the searchQuery
        // extra.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent business = shadowOf(activity).getNextStartedActivity();
        assertEquals(FindBusinessActivity.class.getName(), business.getComponent().getClassName());
        assertEquals("diesel", business.getStringExtra("searchQuery"));
    }

    @Test
    public void reportRoadEventCreatesPinAndShowsMarker() throws Exception {
        String mine = Host.signIn(Host.unique("map"));
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        fix(0);
        // At least one marker means the first pin load is done before reporting starts.
        Host.until(() -> !map(activity).getMarkers().isEmpty());
        Object[][] menu = {{R.string.pin_type_bear, PinType.POLICE}, {R.string.pin_type_weather, PinType.WEATHER},
                {R.string.pin_type_traffic_jam, PinType.TRAFFIC_JAM}, {R.string.pin_type_hazard, PinType.HAZARD},
                {R.string.pin_type_road_closed, PinType.ROAD_CLOSED}, {R.string.pin_type_chains_required, PinType.CHAINS_REQUIRED},
                {R.string.pin_type_dot_hideout, PinType.DOT_HIDEOUT}, {R.string.pin_type_accident, PinType.ACCIDENT}};
        Intent report = null;
        // Every report choice starts PinCreationDialogActivity for a result, with the matching
        // PinType; report keeps the last intent, the accident, for posting.
        for (Object[] item : menu) {
            click(activity, R.string.map_add_pin);
            click(activity, (Integer) item[0]);
            report = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(PinCreationDialogActivity.class.getName(), report.getComponent().getClassName());
            assertEquals(item[1], report.getSerializableExtra("pinType"));
        }
        // The last one, an accident, posted with its options untouched: minor, the first; the
        // device turns while the request is out.
        ActivityController<PinCreationDialogActivity> posting = Robolectric.buildActivity(PinCreationDialogActivity.class, report).setup();
        posting.get().findViewById(R.id.postButton).performClick();
        // Waits until the app has stored the create request, so the recreate below happens while
        // the request is still out.
        Host.until(() -> requests("Pin/Create") > 0);
        // The recreated instance must still finish and return the created pin; otherwise the
        // result from the first instance would be lost.
        PinCreationDialogActivity dialog = posting.recreate().get();
        Host.until(dialog::isFinishing);
        Intent result = shadowOf(dialog).getResultIntent();
        EventPin created = result.getParcelableExtra(PinCreationDialogActivity.KEY_CREATED_PIN);
        JSONObject pin = serverPin(mine, created.getId());
        // TypeCode "4" with option "17" is what the app sends for an accident with untouched
        // options; the address must differ from the default placeholder text.
        assertEquals("4", pin.getString("TypeCode"));
        assertEquals("17", pin.getJSONArray("Options").getString(0));
        assertNotEquals(dialog.getString(R.string.pin_creation_dialog_post_geocode_default_value), pin.optString("Address", "Unknown"));

        // Feeding the result back to the map must place the marker at once, without waiting for a
        // reload.
        shadowOf(activity).receiveResult(report, Activity.RESULT_OK, result);
        Host.step();
        assertNotNull(marker(activity, created.getId()));
        // The flag for the first refresh after the post shows whether the new pin is already in
        // the server's answer.
        List<Boolean> refreshes = new ArrayList<>(); // each: whether the new pin is in it
        PinManager.OnPinsReceivedListener refresh = (pins, center, radius, type) ->
                refreshes.add(pins.stream().anyMatch(p -> p.getId().equals(created.getId())));
        PinManager.getInstance(Host.app()).addPinListener(refresh);
        // Host.later moves the clock forward, so the map's periodic pin reload gets a chance to
        // run.
        Host.later(() -> !refreshes.isEmpty());
        PinManager.getInstance(Host.app()).removePinListener(refresh); // held weakly: kept until here
        assertTrue(refreshes.get(0));
        assertNotNull(marker(activity, created.getId()));
    }

    @Test
    public void eventScaleAndClusterPopUps() throws Exception {
        String mine = Host.signIn(Host.unique("map"));
        String otherNick = Host.unique("map");
        String other = Host.signUp(otherNick, otherNick + "@example.com", "secret1");
        // Both pins stand at the same spot 0.025 north, so they merge into one cluster; the scale
        // is 0.025 south, with option "9" and Azimuth 0.
        String police = createPin(other, "2", 0.025, "11");
        createPin(other, "6", 0.025, "13");
        String scale = createPin(other, "1", -0.025, "9", "Azimuth", 0);
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        // Bearing 0 marks the location as driving north at speed 20.
        fix(0, 0);
        Host.until(() -> marker(activity, police) != null && marker(activity, scale) != null);

        // A cluster opens the group dialog; its row opens the pin's pop-up, with who updated it.
        assertTrue(clickMarker(activity, police).isCluster());
        Dialog group = dialogWith(R.id.pins_list);
        ListView rows = group.findViewById(R.id.pins_list);
        // Opens the police row only; it is found by pin id, because the row order is not fixed.
        for (int i = 0; i < rows.getCount(); i++) {
            if (police.equals(((Pin) rows.getItemAtPosition(i)).getId())) {
                rows.performItemClick(null, i, i);
            }
        }
        Dialog popUp = popUp(police);
        assertEquals("POLICE", text(popUp, R.id.incident_name));
        assertEquals(activity.getString(R.string.pin_option_bear_visible), text(popUp, R.id.incident_side));
        // The creator's nickname arrives after the pop-up opens, so the test polls for it.
        Host.later(() -> otherNick.equals(text(popUp, R.id.incident_creator_nickname)));
        // Closed by its own button, the group hears no more pin updates (such as the scale's below).
        group.findViewById(R.id.close_button).performClick();
        // Counts adapter changes after the group is closed; the final check needs zero, even
        // though the scale below changes.
        int[] groupUpdates = {0};
        rows.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                groupUpdates[0]++;
            }
        });

        // A scale near and on the way north: favourite and back, then reported closed.
        clickMarker(activity, scale);
        Dialog scalePopUp = popUp(scale);
        assertTrue(scalePopUp.findViewById(R.id.incident_optional_buttons_linear_layout).isShown());
        // The open button is disabled while the scale is already open.
        assertFalse(scalePopUp.findViewById(R.id.incident_open_button).isEnabled()); // it is open now
        // The same button toggles the favourite; each time the server's Favorite/List is checked
        // to confirm the change.
        scalePopUp.findViewById(R.id.incident_favorite).performClick();
        Host.until(() -> activity.getString(R.string.pin_option_scale_was_added).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Host.call("GET", API + "Favorite/List", mine, null).contains(scale));
        scalePopUp.findViewById(R.id.incident_favorite).performClick();
        Host.until(() -> activity.getString(R.string.favorite_scale_was_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Host.call("GET", API + "Favorite/List", mine, null).contains(scale));
        scalePopUp.findViewById(R.id.incident_closed_button).performClick();
        Host.until(() -> !scalePopUp.isShowing()
                && ((EventPin) marker(activity, scale).getData()).getOptions().contains(PinOptionType.CLOSE));
        // Reporting the scale closed must store option "10" on the server and mark the marker
        // CLOSE.
        assertTrue(serverPin(mine, scale).getJSONArray("Options").toString().contains("\"10\""));
        assertEquals(0, groupUpdates[0]);
    }

    @Test
    public void userPinPopUpInvitesAcceptsAndOpensProfileAndChat() throws Exception {
        String mine = Host.signIn(Host.unique("map"));
        String myId = Host.id(mine);
        String otherNick = Host.unique("map");
        String other = Host.signUp(otherNick, otherNick + "@example.com", "secret1");
        String otherId = Host.id(other);
        String asking = signUp();
        String askingId = Host.id(asking);
        // The other user stands 0.03 north and the asking user 0.03 south, so the two markers are
        // separate and not clustered.
        position(other, 0.03);
        position(asking, -0.03);
        Host.call("POST", API + "Friendship/Send/" + myId, asking, null);
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        fix(0);
        Host.until(() -> marker(activity, otherId) != null && marker(activity, askingId) != null);

        clickMarker(activity, otherId);
        Dialog popUp = popUp(otherId);
        // A user's pop-up shows the nickname in the view otherwise used for the incident measure.
        assertEquals(otherNick, text(popUp, R.id.incident_measure));
        popUp.findViewById(R.id.invite_to_be_friend_button).performClick();
        Host.later(() -> activity.getString(R.string.user_info_friendship_request_sent).equals(ShadowToast.getTextOfLatestToast()));
        // The invite must appear in the other user's incoming friendship requests.
        assertTrue(Host.call("GET", API + "Friendship/Requests", other, null).contains(myId));
        popUp.findViewById(R.id.incident_picture).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(otherId, profile.getStringExtra("id_on_server"));
        // The marker is clicked again to get a fresh pop-up for the chat button.
        clickMarker(activity, otherId);
        popUp(otherId).findViewById(R.id.incident_user_voice_chat_button).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(otherId, chat.getStringExtra("user_id_on_server_key"));

        clickMarker(activity, askingId);
        Dialog accept = popUp(askingId);
        // For a user who already asked, the same button accepts the request, after which it hides.
        accept.findViewById(R.id.invite_to_be_friend_button).performClick();
        Host.later(() -> !accept.findViewById(R.id.invite_to_be_friend_button).isShown());
        assertTrue(Host.call("GET", API + "Friendship/Friends", mine, null).contains(askingId));
    }

    @Test
    public void proximityAlertsOnMapThenInStatusBar() throws Exception {
        Host.signIn(Host.unique("map"));
        String other = signUp();
        // About 3 miles north, outside the 1-mile range; it is there from the first answer, so it
        // must never alert.
        createPin(other, "7", 3 * 0.0145); // watched from the first answer on, out of its 1-mile range
        List<DataSource> sounds = new ArrayList<>();
        // Records every sound source the app plays and reports a 1000 ms length, so playback can
        // finish.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        List<PinManager.PinsUpdateType> results = new ArrayList<>();
        PinManager.OnPinsReceivedListener probe = (pins, center, radius, type) -> results.add(type);
        PinManager.getInstance(Host.app()).addPinListener(probe);
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        fix(0);
        // Waits for an update caused by the location, so the pins known at start are counted
        // before new ones arrive.
        Host.until(() -> results.contains(PinManager.PinsUpdateType.ON_LOCATION_CHANGED));
        PinManager.getInstance(Host.app()).removePinListener(probe); // held weakly: kept until here

        // A pin within the range (1 mile by default): the next poll alerts on the map, with the horn.
        String police = createPin(other, "2", 0.01, "11");
        Host.later(() -> popUp(police) != null);
        Uri horn = Uri.parse("android.resource://" + Host.app().getPackageName() + "/raw/horn");
        // The first sound played must be the horn raw resource.
        assertEquals(DataSource.toDataSource(Host.app(), horn), sounds.get(0));
        // A second one makes a group; once that is closed, the next two make a new group that shows.
        createPin(other, "2", 0.005, "11");
        Host.later(() -> dialogWith(R.id.pins_list) != null && dialogWith(R.id.pins_list).isShowing());
        Dialog closed = dialogWith(R.id.pins_list);
        closed.findViewById(R.id.close_button).performClick();
        String third = createPin(other, "2", -0.005, "11");
        Host.later(() -> popUp(third) != null);
        createPin(other, "2", 0.008, "11");
        // The new group has to be a different dialog from the closed one and hold exactly the two
        // newer pins.
        Host.later(() -> dialogWith(R.id.pins_list) != closed && dialogWith(R.id.pins_list).isShowing());
        assertEquals(2, ((ListView) dialogWith(R.id.pins_list).findViewById(R.id.pins_list)).getCount());

        // With the map away, the next one comes as a notification that opens the alerts.
        controller.pause();
        createPin(other, "6", -0.01, "13");
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Host.later(() -> shadowOf(notifications).getNotification(2) != null);
        Notification notification = shadowOf(notifications).getNotification(2);
        assertEquals(Host.app().getString(R.string.pin_type_hazard), shadowOf(notification).getContentText().toString());
        assertEquals(NotificationsActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void eachFixIsReportedAndLocationOffAsksForSettings() throws Exception {
        String mine = Host.signIn(Host.unique("map"));
        LocationManager locations = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        // With GPS disabled, the screen opens a dialog with cancel and ok buttons; ok has to send
        // the user to the location settings.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        Dialog off = dialogWith(R.id.cancel_button);
        off.findViewById(R.id.ok_button).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(off.isShowing());

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        for (double offset : new double[]{0, 0.01}) {
            fix(offset);
            // The server returns the latitude sent by the app, so exact equality holds; NaN (no
            // position or an error) never compares equal, so polling continues.
            Host.later(() -> position(mine) == here_.latitude + offset);
        }
    }

    @Test
    public void showOnMapMovesTheRunningMap() throws Exception {
        Host.signIn(Host.unique("map"));
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        fix(0);
        // More than one marker means the user's own marker and at least one pin have loaded.
        Host.until(() -> map(controller.get()).getMarkers().size() > 1);
        // Made once the map's requests so far are answered: its first, world-wide view may have asked for every pin.
        Host.until(() -> requests("Pin/ByPosition?%") == 0);
        // Six degrees north, about 414 miles, is outside the loaded area, so no marker is expected
        // yet.
        String far = createPin(signUp(), "7", 6);
        assertNull(marker(controller.get(), far));
        LatLng place = new LatLng(here_.latitude + 6, here_.longitude);
        controller.newIntent(MapActivity.createIntent(Host.app(), place));
        // The camera has to move as soon as the new intent is handled, before the pins for the new
        // place load.
        assertEquals(place, map(controller.get()).getCameraPosition().target);
        Host.until(() -> marker(controller.get(), far) != null);
    }

    /** How many of the app's requests to this path are stored (not yet answered and consumed). */
    private static int requests(String path) {
        // The pattern "%" + path matches stored request uris that end with path; the cursor is
        // closed by the try.
        try (Cursor rows = Host.app().getContentResolver().query(MFHttpContentProvider.CONTENT_URI_HTTP_REQUESTS,
                null, "uri LIKE ?", new String[]{"%" + path}, null)) {
            return rows.getCount();
        }
    }

    /** A map recreated (the device turned) leaves nothing of the old one listening for pins. */
    @Test
    public void recreatedMapAloneFollowsPins() throws Exception {
        Host.signIn(Host.unique("map"));
        String other = signUp();
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        fix(0);
        Host.until(() -> !map(controller.get()).getMarkers().isEmpty());
        // Keeps the old map so the test can check afterwards that it never received the new pin.
        GoogleMap old = map(controller.get());
        controller.recreate();
        String pin = createPin(other, "7", 0.02);
        Host.later(() -> marker(controller.get(), pin) != null);
        // Only markers whose data is a Pin are compared; the old map must hold none with the new
        // id.
        assertTrue(old.getMarkers().stream().noneMatch(m -> m.getData() instanceof Pin && pin.equals(((Pin) m.getData()).getId())));
    }

    private static String signUp() throws Exception {
        // A fresh user on the server that is not signed in on the device, used as the source of
        // pins and positions.
        String nick = Host.unique("map");
        return Host.signUp(nick, nick + "@example.com", "secret1");
    }

    /** The latitude the server holds for the user, NaN when none. */
    private static double position(String token) {
        try {
            // Any failure, such as an HTTP error or no Position object, gives NaN instead of
            // throwing, so polling callers keep waiting.
            return new JSONObject(Host.call("GET", API + "Users/Current", token, null)).getJSONObject("Position").getDouble("Latitude");
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    private void position(String token, double north) throws Exception {
        // Sets the user's server position directly, as that user's app would report it.
        Host.call("PUT", API + "Users/Position", token, new JSONObject()
                .put("Latitude", here_.latitude + north).put("Longitude", here_.longitude).toString());
    }

    /** Creates a pin north of here as another user's app does; then an option and more fields, if any. */
    private String createPin(String token, String type, double north, Object... more) throws Exception {
        // The pin lies north of here_ at the same longitude; with more = {"11"} it gets Options
        // ["11"] only.
        JSONObject body = new JSONObject().put("TypeCode", type)
                .put("Latitude", here_.latitude + north).put("Longitude", here_.longitude);
        if (more.length > 0) {
            body.put("Options", new JSONArray().put(more[0]));
        }
        // After the option, more holds key and value pairs: {"9", "Azimuth", 0} adds Azimuth 0.
        for (int i = 1; i < more.length; i += 2) {
            body.put((String) more[i], more[i + 1]);
        }
        return new JSONObject(Host.call("POST", API + "Pin/Create", token, body.toString())).getString("PinId");
    }

    private JSONObject serverPin(String token, String id) throws Exception {
        // Asks for the pins around here_ with radius 5 and picks the one with the id; throws if it
        // is not there.
        JSONArray pins = new JSONObject(Host.call("GET", API + "Pin/ByPosition?latitude=" + here_.latitude + "&longitude="
                + here_.longitude + "&radius=5", token, null)).getJSONArray("Pins");
        for (int i = 0; i < pins.length(); i++) {
            if (pins.getJSONObject(i).getString("Id").equals(id)) {
                return pins.getJSONObject(i);
            }
        }
        throw new AssertionError("no pin " + id);
    }

    private void fix(double north) {
        // A NaN bearing tells the next overload not to set bearing or speed.
        fix(north, Float.NaN);
    }

    private void fix(double north, float bearing) {
        fix(new LatLng(here_.latitude + north, here_.longitude), bearing);
    }

    /** A GPS fix at the place; with a bearing, driving that way. Waits out the fastest interval first. */
    static void fix(LatLng place, float bearing) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(place.latitude);
        location.setLongitude(place.longitude);
        // The wall time and elapsed realtime are both set to now, so the app reads the location as
        // current.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        if (!Float.isNaN(bearing)) {
            location.setBearing(bearing);
            // 20 is in metres per second, as Location uses; the speed makes the bearing count as
            // driving.
            location.setSpeed(20);
        }
        // The LocationManager shadow sends the location to the listeners the app has registered.
        shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** The map as the map fragment hands it out. */
    private static GoogleMap map(MapActivity activity) {
        // The map is handed out through a callback; idling the main looper runs it, and the array
        // lets the lambda store the result.
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getExtendedMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private static Marker marker(MapActivity activity, String id) {
        for (Marker marker : map(activity).getMarkers()) {
            // Marker data that is not a Pin is skipped; null means no marker carries the id.
            if (marker.getData() instanceof Pin && id.equals(((Pin) marker.getData()).getId())) {
                return marker;
            }
        }
        return null;
    }

    /** Clicks the view that shows the pin's marker, or its cluster; returns the marker clicked. */
    private static Marker clickMarker(MapActivity activity, String id) {
        // Each child view of the map fragment holds the marker it shows as its tag, which may be a
        // cluster.
        ViewGroup view = (ViewGroup) activity.getFragmentManager().findFragmentById(R.id.map).getView();
        for (int i = 0; i < view.getChildCount(); i++) {
            Marker shown = (Marker) view.getChildAt(i).getTag();
            // A cluster matches when it holds the pin's marker; a single marker matches only when
            // it is that same instance.
            if (shown.isCluster() ? shown.getMarkers().contains(marker(activity, id)) : shown == marker(activity, id)) {
                view.getChildAt(i).performClick();
                // Runs the work the click started, so the pop-up is shown before the method
                // returns.
                Host.step();
                return shown;
            }
        }
        throw new AssertionError("no marker " + id);
    }

    /** The last dialog shown with this view: a map of an earlier test may still show its own. */
    private static Dialog dialogWith(int id) {
        return shown(dialog -> dialog.findViewById(id) != null);
    }

    /** The last pop-up shown for this pin. */
    private static PinPopUpDialog popUp(String id) {
        return (PinPopUpDialog) shown(dialog -> dialog instanceof PinPopUpDialog && id.equals(((PinPopUpDialog) dialog).getPin().getId()));
    }

    private static Dialog shown(Predicate<Dialog> which) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches from the newest dialog back, so a dialog shown later wins over an older one
        // with the same view.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (which.test(shown.get(i))) {
                return shown.get(i);
            }
        }
        return null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int text) {
        // Resolves the string resource, then clicks the view that shows exactly that text.
        click(activity, activity.getString(text));
    }

    /** Clicks the shown view with this text, or its clickable row, as a finger would. */
    private static void click(Activity activity, String text) {
        View view = find(activity, text);
        // A view that is missing or hidden fails with its text as the message.
        assertTrue(text, view != null && view.isShown());
        // Labels often have no listener of their own, so the search climbs to the nearest parent
        // that can be clicked.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        Host.step();
    }

    private static View find(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any text that contains the string, ignoring case, so the next
        // line keeps only exact, shown matches.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(view -> !((TextView) view).getText().toString().equals(text) || !view.isShown());
        return found.isEmpty() ? null : found.get(0);
    }
}
