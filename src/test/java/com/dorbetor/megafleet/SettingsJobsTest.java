/*
 * Robolectric tests of the settings screens, opened from the map's menu by a signed-in user: each
 * change must reach the server, read back with Host.call, and take effect in the app. openSettings
 * builds the map, waits for the user's settings to load and builds Settings from the intent the
 * map started. screen and tap then find and tap the preference rows of the sub-screen showing. The
 * AndroidBack shadow, installed for the whole class, makes Back pop the fragment back stack before
 * finishing, which the recreate test relies on.
 */
package com.dorbetor.megafleet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.dorbetor.megafleet.activities.MapActivity;
import com.dorbetor.megafleet.activities.SettingsActivity;
import com.dorbetor.megafleet.content.services.MainSettingsUpdateService;
import com.dorbetor.megafleet.fragments.MainSettingsFragment;
import com.dorbetor.megafleet.fragments.NotifyMeForSettingsFragment;
import com.dorbetor.megafleet.fragments.PinsSettingsFragment;
import com.dorbetor.megafleet.java.models.EventPin;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.reflector.ForType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Settings jobs run as a user runs them: signed in, from the map's menu, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsJobsTest.AndroidBack.class)
public class SettingsJobsTest {
    /** Robolectric's Back only finishes the activity; Android's first pops the fragment back stack, as the settings screens use. */
    @Implements(Activity.class)
    public static class AndroidBack extends ShadowActivity {
        /**
         * The activity this shadow belongs to, filled in by Robolectric.
         */
        @RealObject Activity activity;

        @Implementation
        protected void onBackPressed() {
            // The reflector calls Activity's real onBackPressed directly, so the real back-stack
            // handling runs and this shadow is not called again.
            reflector(DirectBack.class, activity).onBackPressed();
        }
    }

    /**
     * direct = true makes calls through this interface reach the real method body instead of the
     * shadow method.
     */
    @ForType(value = Activity.class, direct = true)
    interface DirectBack {
        void onBackPressed();
    }

    /**
     * Base of the user resources; "Settings" and "NotificationSettings" are appended.
     */
    static final String API = "http://api-host.example/api/Users/";

    /**
     * Set by openSettings; settings is replaced when the settings screen is recreated.
     */
    ActivityController<MapActivity> map;
    ActivityController<SettingsActivity> settingsScreen;
    Activity settings;

    /** Starts the map as the signed-in user's first start does (it loads the user's settings) and opens Settings from its menu. */
    void openSettings() {
        map = Robolectric.buildActivity(MapActivity.class).setup();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
        // The see-traffic preference appears once the map's load of the user's settings has stored
        // it.
        Host.until(() -> prefs.contains(Host.app().getString(R.string.key_see_traffic)));
        map.get().onSettingsClick(null);
        // The map is paused as it would be under the settings screen, which is built from the
        // intent the menu started.
        map.pause();
        settingsScreen = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(map.get()).getNextStartedActivity()).setup();
        settings = settingsScreen.get();
    }

    Fragment screen() {
        // Host.step runs before the container's fragment is read; every screen check goes through
        // here.
        Host.step();
        return settings.getFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps the row of the preference with this key on the settings screen showing. */
    void tap(int keyId) {
        // Rows are matched to the preference object by identity, and the position is passed as
        // both position and id; a key not on the screen showing fails with AssertionError.
        PreferenceFragment fragment = (PreferenceFragment) screen();
        ListView list = fragment.getView().findViewById(android.R.id.list);
        Object preference = fragment.findPreference(settings.getString(keyId));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + settings.getString(keyId));
    }

    /**
     * Checked exceptions become AssertionError, so callers can use this inside assertions and
     * waits without declaring them.
     */
    static JSONObject serverSettings(String token) {
        try {
            return new JSONObject(Host.call("GET", API + "Settings", token, null));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void mainSettingsAreSentAndTakeEffect() throws Exception {
        Host.reset();
        String token = Host.signIn(Host.unique("set"));
        // Traffic is switched on on the server before the settings load, so the map must start
        // with traffic shown.
        Host.call("PUT", API + "Settings", token, "{\"IsTrafficVisible\":true}");
        openSettings();
        PreferenceFragment main = (PreferenceFragment) screen();
        // The map is read from the activity's map_ field by reflection.
        com.androidmapsextensions.GoogleMap look = (com.androidmapsextensions.GoogleMap) field(map.get(), "map_");
        assertTrue(look.isTrafficEnabled());

        // keys and fields are parallel: each index pairs a checkbox with the server field it must
        // change.
        int[] keys = {R.string.key_map_visibility, R.string.key_see_only_friends, R.string.key_see_traffic,
                R.string.key_satellite_map, R.string.key_disable_sleep};
        String[] fields = {"IsVisibleOnMap", "SeeOnlyFriends", "IsTrafficVisible", "IsSatteliteMapEnabled", "IsDisableSleep"};
        for (int i = 0; i < keys.length; i++) {
            CheckBoxPreference box = (CheckBoxPreference) main.findPreference(settings.getString(keys[i]));
            // For each box, the server's value must match the box, and after a tap both must flip;
            // traffic, for example, goes from true to false.
            boolean was = serverSettings(token).getBoolean(fields[i]);
            assertEquals(fields[i], was, box.isChecked());
            tap(keys[i]);
            String field = fields[i];
            Host.until(() -> box.isChecked() != was);
            assertEquals(field, !was, serverSettings(token).getBoolean(field));
        }
        // The map shows the satellite view and no traffic; back on the map the screen stays on.
        assertEquals(com.androidmapsextensions.GoogleMap.MAP_TYPE_SATELLITE, look.getMapType());
        assertEquals(false, look.isTrafficEnabled());
        map.resume();
        assertTrue((map.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        map.pause();

        // A sound picked from either list applies and plays.
        List<ShadowMediaPlayer> played = new ArrayList<>();
        // Any media source reports 500 ms of duration and no delay, and each created player's
        // shadow is collected, so the last one is the sound just played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
        for (int key : new int[]{R.string.key_alert_sound, R.string.key_message_sound}) {
            tap(key);
            frame(); // the list's dialog is drawn, then a tap on Beep closes it
            // Item 2 of the sound list is Beep; picking it stores "beep", shows "Beep" as the
            // summary and starts a player on R.raw.beep.
            ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
            frame();
            assertEquals("beep", prefs.getString(settings.getString(key), null));
            assertEquals("Beep", main.findPreference(settings.getString(key)).getSummary());
            ShadowMediaPlayer player = played.get(played.size() - 1);
            assertEquals(R.raw.beep, player.getSourceResId());
            assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        }

        // The about screen shows a version line with the app's name and sets the header to the
        // about title.
        tap(R.string.key_about);
        TextView version = screen().getView().findViewById(R.id.about_version);
        assertTrue(version.getText().toString().contains(settings.getString(R.string.app_name)));
        assertEquals(settings.getString(R.string.settings_about),
                ((TextView) settings.findViewById(R.id.settings_header)).getText().toString());
    }

    /** A settings load and two changes started together each end as their own: the load is told, each change with its key. */
    @Test
    public void settingsRequestsStartedTogetherEachComplete() throws Exception {
        Host.reset();
        Host.signIn(Host.unique("two"));
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter(MainSettingsUpdateService.LOAD_SETTINGS_COMPLETED_ACTION);
        filter.addAction(MainSettingsUpdateService.CHANGE_SETTINGS_COMPLETED_ACTION);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A load completion is recorded as "loaded", and a change completion as its
                // message, which for a change is the key it changed.
                heard.add(intent.getAction().equals(MainSettingsUpdateService.LOAD_SETTINGS_COMPLETED_ACTION)
                        ? "loaded" : MainSettingsUpdateService.getMessage(intent));
            }
        }, filter);
        String satellite = Host.app().getString(R.string.key_satellite_map), sleep = Host.app().getString(R.string.key_disable_sleep);
        // All three services start before any wait.
        Host.app().startService(MainSettingsUpdateService.createLoadMainSettingsIntent(Host.app()));
        Host.app().startService(MainSettingsUpdateService.createChangeSettingIntent(Host.app(), satellite, true));
        Host.app().startService(MainSettingsUpdateService.createChangeSettingIntent(Host.app(), sleep, true));
        Host.until(() -> heard.containsAll(List.of("loaded", satellite, sleep)));
        // Exactly three entries: no completion is heard twice or lost.
        assertEquals(3, heard.size());
    }

    /** The user's range per pin type code (1..9) on the server. */
    static int[] serverRanges(String token) throws Exception {
        // The index is the type code; index 0 and codes missing from the server stay 0.
        org.json.JSONArray list = new org.json.JSONArray(Host.call("GET", API + "NotificationSettings", token, null));
        int[] ranges = new int[10];
        for (int i = 0; i < list.length(); i++) {
            ranges[list.getJSONObject(i).getInt("TypeCode")] = list.getJSONObject(i).getInt("NotificationRadius");
        }
        return ranges;
    }

    @Test
    public void notifyMeForRangesAreSentAndUsed() throws Exception {
        Host.reset();
        String token = Host.signIn(Host.unique("ntf"));
        // Only type code 3 is given a range, 10, before the app loads it.
        Host.call("POST", API + "NotificationSettings", token, "[{\"TypeCode\":\"3\",\"NotificationRadius\":10}]");
        openSettings();
        SharedPreferences saved = Host.app().getSharedPreferences("notifications_preferences", 0);
        // The local preferences hold the ranges once DOT_HIDEOUT is stored; WEATHER then reads
        // code 3's range of 10.
        Host.until(() -> saved.contains("DOT_HIDEOUT"));
        PinsSettingHelper alerts = new PinsSettingHelper(Host.app());
        assertEquals(10, alerts.getRange(EventPin.PinType.WEATHER));

        tap(R.string.key_notify_me_for);
        PreferenceFragment notifyMeFor = (PreferenceFragment) screen();
        assertEquals("10 miles", notifyMeFor.findPreference(settings.getString(R.string.key_weather)).getSummary());
        tap(R.string.key_bear);
        ListView ranges = screen().getView().findViewById(R.id.settingsList);
        ranges.performItemClick(null, 2, 2); // 5 miles
        // After the pick the app returns to the notify-me-for screen; the server then holds 5 for
        // code 2, and POLICE reads 5 locally.
        Host.until(() -> screen() == notifyMeFor);
        assertEquals(5, serverRanges(token)[2]);
        assertEquals(5, alerts.getRange(EventPin.PinType.POLICE));
        assertEquals("5 miles", notifyMeFor.findPreference(settings.getString(R.string.key_bear)).getSummary());

        // Disable all sends 0 for every type; enable all sends the saved ranges again.
        TextView button = notifyMeFor.getView().findViewById(R.id.disableButton);
        button.performClick();
        Host.until(() -> button.getText().toString().equals(settings.getString(R.string.settings_enable_all)));
        // Every code reads 0 on the server, and WEATHER reads 0 locally.
        assertEquals("[0, 0, 0, 0, 0, 0, 0, 0, 0, 0]", java.util.Arrays.toString(serverRanges(token)));
        assertEquals(0, alerts.getRange(EventPin.PinType.WEATHER));
        button.performClick();
        Host.until(() -> button.getText().toString().equals(settings.getString(R.string.settings_disable_all)));
        // Enable all restores the saved ranges: 5 for code 2, 10 for code 3 and 1 for each other
        // code.
        assertEquals("[0, 1, 5, 10, 1, 1, 1, 1, 1, 1]", java.util.Arrays.toString(serverRanges(token)));
        assertEquals(10, alerts.getRange(EventPin.PinType.WEATHER));
    }

    /** A change answered while the user is away still applies; a recreated screen keeps its sub-screens and title. */
    @Test
    public void settingsLeftOrRecreatedKeepTheirState() throws Exception {
        Host.reset();
        Host.signIn(Host.unique("away"));
        openSettings();
        CheckBoxPreference traffic = (CheckBoxPreference) ((PreferenceFragment) screen()).findPreference(settings.getString(R.string.key_see_traffic));
        boolean was = traffic.isChecked();
        List<Intent> answers = new ArrayList<>();
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) { answers.add(intent); }
        }, new IntentFilter(MainSettingsUpdateService.CHANGE_SETTINGS_COMPLETED_ACTION));
        // The tap shows a loading dialog; the screen is then paused and stopped, and the answer
        // arrives while it is stopped.
        tap(R.string.key_see_traffic);
        Dialog loading = ShadowDialog.getLatestDialog();
        settingsScreen.pause().stop();
        Host.until(() -> !answers.isEmpty());
        // Back in the foreground, the box must show the changed value and the loading dialog must
        // be gone.
        settingsScreen.restart().resume();
        assertEquals(!was, traffic.isChecked());
        assertFalse(loading.isShowing());

        tap(R.string.key_notify_me_for);
        tap(R.string.key_bear);
        assertTrue(screen() instanceof PinsSettingsFragment);
        // Recreating with the bear sub-screen open must keep that sub-screen and the notifications
        // title; two Backs then pop to the notify-me-for screen and then to the main screen, whose
        // title is the plain settings title.
        settings = settingsScreen.recreate().get();
        TextView title = settings.findViewById(R.id.settings_header);
        String notifications = settings.getString(R.string.settings_notifications);
        assertTrue(screen() instanceof PinsSettingsFragment);
        assertEquals(notifications, title.getText().toString());
        settings.onBackPressed();
        assertTrue(screen() instanceof NotifyMeForSettingsFragment);
        assertEquals(notifications, title.getText().toString());
        settings.onBackPressed();
        assertTrue(screen() instanceof MainSettingsFragment);
        assertEquals(settings.getString(R.string.settings), title.getText().toString());
    }

    /** Lets the next frame pass, as a dialog needs before it takes taps and closes. */
    static void frame() {
        // Idles the main looper over 50 ms of clock time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException; setAccessible lets a private field be read.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
