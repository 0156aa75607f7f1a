/*
 * Drives the alerts screen end to end. A signed-in user gives one pin type a 5 mile notification
 * radius, and a second user sends that user a voice message and drops three pins at set distances
 * from a random spot. The map activity is then fed that spot as its location. Once the pin manager
 * holds the pins, the test opens the alerts list from the map and checks its default newest-first
 * order and the switch to distance order. It then checks that the choice is kept, and where
 * tapping a pin row or the messages bar leads.
 */
package com.dorbetor.megafleet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorbetor.megafleet.activities.ChatListActivity;
import com.dorbetor.megafleet.activities.MapActivity;
import com.dorbetor.megafleet.activities.NotificationsActivity;
import com.dorbetor.megafleet.content.database.ChatsTableHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** The alerts list, opened from the map's menu, with pins a second user put near the signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class AlertsJobsTest {
    static final String API = "http://api-host.example/api/";

    /** A second user reports a pin of this type code and option this many miles north of the place. */
    static void pin(String token, String type, String option, double lat, double lng, double milesNorth, String address) throws Exception {
        // Latitude grows by milesNorth / 69.05, treating one degree of latitude as 69.05 miles. So
        // 0.5 miles north adds about 0.00724 degrees and -2 moves the pin south. Longitude stays
        // the same, so the pin's distance from (lat, lng) is the given number of miles.
        Host.call("POST", API + "Pin/Create", token, new JSONObject().put("TypeCode", type).put("Options", new org.json.JSONArray().put(option))
                .put("Latitude", lat + milesNorth / 69.05).put("Longitude", lng).put("Address", address).toString());
    }

    /** The second user's voice message in a chat with the first, sent as the app uploads one. */
    static void voiceMessage(String token, String toUserId) throws Exception {
        // Chat/Create takes a JSON array of user ids, here just the first user, and answers with
        // the new chat's ChatId, which the upload needs.
        String chatId = new JSONObject(Host.call("POST", API + "Chat/Create", token, "[\"" + toUserId + "\"]")).getString("ChatId");
        Host.voiceMessage(token, chatId);
    }

    /**
     * Renders every adapter row and joins its name text with its second text field, so a row reads
     * like "Police near just now" or "Police near 0.5 miles away" depending on the sort.
     */
    static List<String> rows(Activity alerts) {
        ListView list = alerts.findViewById(R.id.notifications_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.city_name)).getText() + " " + ((TextView) row.findViewById(R.id.last_updated)).getText());
        }
        return rows;
    }

    @Test
    public void alertsListShowsPinsInRangeSortedAndOpensThem() throws Exception {
        Host.reset();
        String token = Host.signIn(Host.unique("alr"));
        String userId = Host.id(token);
        // Gives type code 3, the type of the Weather pin below, a 5 mile radius, so that pin, 3
        // miles off, is in range.
        Host.call("POST", API + "Users/NotificationSettings", token, "[{\"TypeCode\":\"3\",\"NotificationRadius\":5}]");
        String other = Host.signUp(Host.unique("rep"), Host.unique("rep") + "@example.com", "secret1");
        voiceMessage(other, userId);
        Random random = new Random();
        double lat = 30 + random.nextDouble() * 15, lng = -110 + random.nextDouble() * 30;
        pin(other, "2", "11", lat, lng, 0.5, "Police near");
        Thread.sleep(1100); // the server keeps update times to the second
        pin(other, "3", "3", lat, lng, 3, "Weather far");
        pin(other, "6", "13", lat, lng, -2, "Hazard beyond its 1 mile");

        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class).setup();
        // Waits until the map has stored the notification settings and counted the one new voice
        // message, which the alerts screen later reports.
        Host.until(() -> Host.app().getSharedPreferences("notifications_preferences", 0).contains("WEATHER")
                && ChatsTableHelper.getAllNewMessagesQuantity(Host.app()) == 1);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        // Robolectric's location manager hands this fix to the app's location listeners.
        shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // All three pins are taken in, including the hazard that the list later leaves out.
        Host.until(() -> PinNotificationManager.getInstance(Host.app()).getNotificatedPins().size() == 3);

        map.get().onAlertsClick(null);
        Intent open = shadowOf(map.get()).getNextStartedActivity();
        map.pause();
        NotificationsActivity alerts = Robolectric.buildActivity(NotificationsActivity.class, open).setup().get();
        // Newest first; the hazard, 2 miles off, is outside its 1 mile range.
        assertEquals("[Weather far just now, Police near just now]", rows(alerts).toString());
        assertEquals("You have 1 new voice message",
                ((TextView) alerts.findViewById(R.id.messages_notification)).getText().toString());

        alerts.onSortClick(null);
        SettingsJobsTest.frame();
        // Item 1 of the sort dialog is the distance order, as the next assertion shows.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        SettingsJobsTest.frame();
        String byDistance = "[Police near 0.5 miles away, Weather far 3.0 miles away]";
        assertEquals(byDistance, rows(alerts).toString());
        // The choice is kept: the list opened again sorts by distance.
        alerts = Robolectric.buildActivity(NotificationsActivity.class, open).setup().get();
        assertEquals(byDistance, rows(alerts).toString());

        ListView list = alerts.findViewById(R.id.notifications_list);
        list.performItemClick(null, 0, 0);
        Intent shown = shadowOf(alerts).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), shown.getComponent().getClassName());
        // The tapped row is the nearest pin, so the map gets that pin's latitude, lat + 0.5 /
        // 69.05.
        assertEquals(lat + 0.5 / 69.05, shown.getDoubleExtra("EXTRA_LOCATION_LATITUDE", 0), 1e-9);
        assertTrue(alerts.isFinishing());

        // A fresh screen is built because the previous one finished when its row was tapped.
        alerts = Robolectric.buildActivity(NotificationsActivity.class, open).setup().get();
        alerts.findViewById(R.id.messages_bar).performClick();
        assertEquals(ChatListActivity.class.getName(), shadowOf(alerts).getNextStartedActivity().getComponent().getClassName());
        assertTrue(alerts.isFinishing());
    }
}
