/*
 * Robolectric tests that feed the app pushes as broadcasts and check what each push type makes it
 * do: reload the data the push is about and post a notification that opens the matching screen.
 * setUp resets the host, signs a user in and creates a ChatPal as the other party that causes each
 * push.
 */
package com.dorbetor.megafleet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.dorbetor.megafleet.activities.NotificationsActivity;
import com.dorbetor.megafleet.activities.UserListActivity;
import com.dorbetor.megafleet.content.database.ChatsTableHelper;
import com.dorbetor.megafleet.content.database.UsersTableHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pushes as the push service delivers them to a signed-in device. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    /**
     * Id of the user setUp signed in; the pal acts toward this id.
     */
    String myId;
    ChatPal pal;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        myId = Host.id(Host.signIn(Host.unique("me")));
        pal = new ChatPal();
    }

    /**
     * type goes into the Data JSON and alert becomes the notification text; the tests use 0 for a
     * message, 1 for a friendship request and 2 for pins.
     */
    static void push(int type, String alert) {
        // The push service sends an ordered broadcast (the receiver sets its result).
        Host.app().sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(Host.app().getPackageName())
                .putExtra("Data", "{\"Type\":" + type + "}").putExtra("Alert", alert), null);
    }

    /** The notification with this id; gives the activity it opens. */
    static String opens(int id, String text) {
        // Fails unless that notification shows the text, then returns the class of the activity
        // its content intent starts.
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(id);
        assertEquals(text, shadowOf(notification).getContentText().toString());
        return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void messageAndFriendshipPushesReloadAndNotify() throws Exception {
        pal.sends(pal.opensChatWith(myId));
        push(0, "New voice message");
        Host.until(() -> ChatsTableHelper.getNewMessagesCount(Host.app()) == 1);
        // Notification id 1 carries the message push, id 2 the friendship push.
        assertEquals(NotificationsActivity.class.getName(), opens(1, "New voice message"));

        pal.asksFriendship(myId);
        push(1, "Friendship request");
        // An empty keyword counts every friendship request.
        Host.until(() -> UsersTableHelper.getFriendshipRequestsListByKeyword(Host.app(), "").getCount() == 1);
        assertEquals(UserListActivity.class.getName(), opens(2, "Friendship request"));
    }

    @Test
    public void pinsPushReloadsPinsAroundTheDevice() throws Exception {
        PinNotificationManager pins = PinNotificationManager.getInstance(Host.app());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.2);
        here.setLongitude(-97.4);
        here.setTime(System.currentTimeMillis());
        Host.step();
        shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        Host.until(() -> LocationReportingManager.getInstance(Host.app()).getCurrentLocation() != null);
        // The pal's pin sits 0.001 degrees north of the device's fix, so the pins reloaded around
        // the device must be exactly this one.
        Host.call("POST", ChatPal.API + "Pin/Create", pal.token,
                "{\"TypeCode\":\"7\",\"Latitude\":35.201,\"Longitude\":-97.4}");
        push(2, "");
        Host.until(() -> pins.getNotificatedPins().size() == 1);
    }
}
