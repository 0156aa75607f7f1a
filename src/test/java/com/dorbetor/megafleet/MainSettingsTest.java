package com.dorbetor.megafleet;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorbetor.megafleet.content.services.MainSettingsUpdateService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainSettingsTest {
    static final int[] KEYS = {R.string.key_map_visibility, R.string.key_see_only_friends, R.string.key_see_traffic,
            R.string.key_satellite_map, R.string.key_disable_sleep};
    static final String[] FIELDS = {"IsVisibleOnMap", "SeeOnlyFriends", "IsTrafficVisible", "IsSatteliteMapEnabled", "IsDisableSleep"};

    /** Each server setting is loaded into its own preference, and a change of one preference sends it as its own field, the others as they are. */
    @Test
    public void eachSettingIsLoadedAndSentUnderItsOwnKey() throws Exception {
        Host.reset();
        String token = Host.signIn(Host.unique("mst"));
        Context app = Host.app();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        for (int i = 0; i < KEYS.length; i++) {
            JSONObject onlyThis = new JSONObject();
            for (int j = 0; j < FIELDS.length; j++) {
                onlyThis.put(FIELDS[j], j == i);
            }
            Host.call("PUT", SettingsJobsTest.API + "Settings", token, onlyThis.toString());
            app.startService(MainSettingsUpdateService.createLoadMainSettingsIntent(app));
            String key = app.getString(KEYS[i]);
            Host.until(() -> prefs.getBoolean(key, false));
            for (int j = 0; j < KEYS.length; j++) {
                assertEquals(FIELDS[j], j == i, prefs.getBoolean(app.getString(KEYS[j]), j != i));
            }
            assertEquals(i == 1, new PinsSettingHelper(app).showOnlyFriends());

            app.startService(MainSettingsUpdateService.createChangeSettingIntent(app, key, false));
            String field = FIELDS[i];
            Host.until(() -> !SettingsJobsTest.serverSettings(token).optBoolean(field, true));
            for (String other : FIELDS) {
                assertEquals(other, false, SettingsJobsTest.serverSettings(token).getBoolean(other));
            }
        }
    }
}
