/*
 * Robolectric tests that check the map's rules against the app's own managers. They cover the
 * marker difference calculation over a set of shown markers, pin polling through PinManager
 * listeners against the server reached through Host, removing precise-location listeners while a
 * fix is being delivered, pin parcelling and equality, enter and leave alerts from
 * PinNotificationManager, and the distance helpers. Location fixes go in through MapJobsTest.fix,
 * and the main looper is idled so that posted work runs before anything is checked. The helpers
 * place every pin a given number of miles due north of HERE, so each distance is a plain latitude
 * offset along one meridian.
 */
package com.dorbetor.megafleet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.MapFragment;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.dorbetor.megafleet.java.models.EventPin;
import com.dorbetor.megafleet.java.models.EventPin.PinOptionType;
import com.dorbetor.megafleet.java.models.EventPin.PinType;
import com.dorbetor.megafleet.java.models.Pin;
import com.dorbetor.megafleet.java.models.PinsDifferenceCalculator;
import com.dorbetor.megafleet.java.models.User;
import com.dorbetor.megafleet.java.models.UserPin;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules the map's jobs rest on: marker differences, pin polling, proximity alerts, distances. */
@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {
    /** About a mile of latitude, in degrees. */
    private static final double MILE = 1 / 69.05;
    /**
     * The fixed point every test measures from; pins and fixes differ from it only in latitude.
     */
    private static final LatLng HERE = new LatLng(31, -85);

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so no test depends on what an earlier one stored.
        Host.reset();
    }

    @Test
    public void differencesAddUpdateAndRemoveOnlyInTheAreaAnswered() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapFragment fragment = new MapFragment();
        // commitNow attaches the fragment at once, so the map can be requested on the next line.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // A one-element array, because the callback lambda cannot assign a local variable.
        GoogleMap[] map = new GoogleMap[1];
        fragment.getExtendedMapAsync(m -> map[0] = m);
        // Idling the main looper delivers the map callback; map[0] is null until this runs.
        shadowOf(Looper.getMainLooper()).idle();

        EventPin same = pin("same", PinType.POLICE, 1, PinOptionType.VISIBLE);
        EventPin changed = pin("changed", PinType.POLICE, 2, PinOptionType.HIDDEN);
        EventPin gone = pin("gone", PinType.HAZARD, 3, PinOptionType.ON_ROAD);
        // At 20 miles this pin lies outside the 10-mile radius passed to calculate, unlike gone at
        // 3 miles.
        EventPin goneFar = pin("goneFar", PinType.HAZARD, 20, PinOptionType.ON_ROAD);
        UserPin moved = user("moved", 4);
        UserPin lost = user("lost", 5);
        Map<String, Marker> markers = new HashMap<>();
        // The markers as currently shown: changed differs from the answer only by its option
        // (VISIBLE, not HIDDEN), moved sits at 3 miles instead of 4, and the other four match the
        // pins built above.
        for (Pin shown : new Pin[]{same, pin("changed", PinType.POLICE, 2, PinOptionType.VISIBLE), gone, goneFar, user("moved", 3), lost}) {
            Marker marker = map[0].addMarker(new MarkerOptions().position(shown.getLocation()));
            marker.setData(shown);
            markers.put(shown.getId(), marker);
        }
        EventPin added = pin("added", PinType.WEATHER, 1, PinOptionType.SNOW);
        UserPin newUser = user("newUser", 2);
        // The same user as lost but with an empty position object; the parcel test shows the two
        // are not equal.
        UserPin lostNow = new UserPin("lost", new JSONObject(), "lost", "", "", null, "lost@example.com");
        List<Pin> answer = Arrays.asList(pin("same", PinType.POLICE, 1, PinOptionType.VISIBLE), changed, added, moved, newUser, lostNow);

        // Expected outcome: added and newUser are new; changed and moved differ, so they are
        // updated; gone is missing from an answer covering 10 miles, so it is removed. goneFar is
        // kept because it lies outside the answered area. same is untouched, and every user pin in
        // the answer is listed in answer order, lost included.
        PinsDifferenceCalculator.PinsDifferences differences = PinsDifferenceCalculator.calculate(markers, answer, HERE, 10);
        assertEquals("added newUser", ids(differences.getPinsForAdding()));
        assertEquals("changed moved", ids(differences.getPinsForUpdating()));
        assertEquals("gone", ids(differences.getPinsForRemoving()));
        assertEquals("moved newUser lost", ids(differences.getUsersPins()));
    }

    @Test
    public void pinsComeWithinTheRadiusAndPollSlowerWithoutTheMap() throws Exception {
        Host.signIn(Host.unique("rules"));
        // A second account owns the pins, so the signed-in user sees another person's pins.
        String other = Host.signUp(Host.unique("rules"), Host.unique("rules") + "@example.com", "secret1");
        // Pins at 50 and 54 miles fall on either side of the 52-mile radius asserted below.
        String near = pinId(other, 50 * MILE);
        String far = pinId(other, 54 * MILE);
        List<Object[]> results = new ArrayList<>();
        List<Object[]> byCamera = new ArrayList<>(); // an earlier test's map may still ask for its own place
        PinManager.OnPinsReceivedListener listener = (pins, center, radius, type) -> {
            List<String> ids = new ArrayList<>();
            for (Pin pin : pins) {
                ids.add(pin.getId());
            }
            (type == PinManager.PinsUpdateType.ON_CAMERA_CHANGED ? byCamera : results).add(new Object[]{ids, center, radius});
        };
        // The local listener variable keeps it reachable until the removal below.
        PinManager.getInstance(Host.app()).addPinListener(listener);
        shadowOf(Looper.getMainLooper()).idle();
        MapJobsTest.fix(HERE, Float.NaN);
        // The first fix causes the first location-driven answer.
        Host.until(() -> results.size() == 1);
        assertTrue(((List<?>) results.get(0)[0]).contains(near));
        assertFalse(((List<?>) results.get(0)[0]).contains(far));
        assertEquals(HERE, results.get(0)[1]);
        // The radius comes back boxed as a Double, so the expected value is written 52.0.
        assertEquals(52.0, results.get(0)[2]);

        // Only the pin manager listens: coarse, every 30 s; a screen that wants precise fixes makes it 5 s.
        assertEquals(30000, nextPoll(results, 1));
        // Advancing 30 s runs the scheduled poll and so produces the second answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(30000, nextPoll(results, 2));
        LocationReportingManager.OnLocationUpdatedListener screen = location -> { };
        // From the next poll onward, having a precise listener is expected to shorten the interval
        // to 5 s.
        LocationReportingManager.getInstance(Host.app()).addPreciseLocationListener(screen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(5000, nextPoll(results, 3));

        // The camera asks with its own center and radius.
        LatLng camera = new LatLng(HERE.latitude + 54 * MILE, HERE.longitude);
        PinManager.getInstance(Host.app()).requestPinsByMapChanging(camera, 3);
        // Waits for a camera answer with this exact center, because earlier camera answers may
        // have other centers.
        Host.until(() -> !byCamera.isEmpty() && camera.equals(byCamera.get(byCamera.size() - 1)[1]));
        PinManager.getInstance(Host.app()).removePinListener(listener); // held weakly: kept until here
        Object[] answer = byCamera.get(byCamera.size() - 1);
        assertTrue(((List<?>) answer[0]).contains(far));
        assertFalse(((List<?>) answer[0]).contains(near));
        assertEquals(3.0, answer[2]);
    }

    @Test
    public void screensMayStopListeningOnTheFixTheyHear() {
        // Each of two screens stops listening on the fix it hears; both hear it.
        LocationReportingManager locations = LocationReportingManager.getInstance(Host.app());
        List<LocationReportingManager.OnLocationUpdatedListener> heard = new ArrayList<>();
        LocationReportingManager.OnLocationUpdatedListener[] screens = new LocationReportingManager.OnLocationUpdatedListener[2];
        for (int i = 0; i < screens.length; i++) {
            // Copies the index into an effectively final local for the lambda; screens[screen] is
            // read only when the fix arrives, after the array is filled.
            int screen = i;
            screens[i] = location -> {
                heard.add(screens[screen]);
                // Each listener removes itself while the fix is being delivered, and the other
                // listener must still hear it.
                locations.removePreciseLocationListener(screens[screen]);
            };
            locations.addPreciseLocationListener(screens[i]);
        }
        shadowOf(Looper.getMainLooper()).idle();
        MapJobsTest.fix(HERE, Float.NaN);
        Host.until(() -> heard.size() == 2);
        assertTrue(heard.containsAll(Arrays.asList(screens)));
    }

    @Test
    public void pinsStayEqualThroughAParcelAndDifferWithoutAPosition() throws Exception {
        // A pin reported just now, as the report screen hands it back to the map.
        EventPin reported = new EventPin(HERE, PinType.HAZARD, "", "", new ArrayList<>(Arrays.asList(PinOptionType.ON_ROAD)), 0);
        Parcel parcel = Parcel.obtain();
        // After writing, the read position must go back to 0, or createFromParcel would read past
        // the data.
        reported.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(reported, EventPin.CREATOR.createFromParcel(parcel));
        parcel.recycle();
        // Two user pins with the same id are not equal when one has no position.
        assertNotEquals(user("lost", 5), new UserPin("lost", new JSONObject(), "lost", "", "", null, "lost@example.com"));
    }

    @Test
    public void alertsFollowRangesAreasAndDirection() {
        List<List<String>> events = new ArrayList<>();
        PinNotificationManager.OnPinNotificationListener listener = new PinNotificationManager.OnPinNotificationListener() {
            @Override
            public void onEnterPinsArea(List<EventPin> pins, List<EventPin> small) {
                events.add(Arrays.asList("enter", ids(pins), ids(small)));
            }

            @Override
            public void onLeavePinsArea(List<EventPin> pins, List<EventPin> small) {
                events.add(Arrays.asList("leave", ids(pins), ids(small)));
            }
        };
        PinNotificationManager alerts = PinNotificationManager.getInstance(Host.app());
        // The listener is kept reachable by its local variable until the removal at the end.
        alerts.addPinNotificationListener(listener, PinNotificationManager.PRIORITY_HIGH);
        Host.app().getSharedPreferences("notifications_preferences", 0).edit()
                .putString("POLICE", "5").putString("HAZARD", "0").commit();
        shadowOf(Looper.getMainLooper()).idle();
        MapJobsTest.fix(HERE, 0); // heading north

        // Sent alone in the first answer, so it is already known and never entered afterward.
        EventPin early = pin("early", PinType.ACCIDENT, 0.5, PinOptionType.MINOR);
        List<Pin> pins = new ArrayList<>(Arrays.asList(early,
                pin("police3mi", PinType.POLICE, 3, PinOptionType.VISIBLE),       // range 5
                pin("hazard", PinType.HAZARD, 0.1, PinOptionType.ON_ROAD),         // range 0: never
                pin("accident", PinType.ACCIDENT, 0.1, PinOptionType.MINOR),       // range 1, and within a quarter mile
                pin("weather2mi", PinType.WEATHER, 2, PinOptionType.SNOW),         // range 1: watched, not entered
                pin("scaleNorth", PinType.SCALES, 0.5, PinOptionType.NORTH),
                pin("scaleSouth", PinType.SCALES, 0.5, PinOptionType.SOUTH),       // the other way: never
                pin("scaleUnknown", PinType.SCALES, 0.5, PinOptionType.UNKNOWN)));
        // The first answer never alerts; camera answers are not used.
        alerts.onPinsReceived(Arrays.asList(early), HERE, 52, PinManager.PinsUpdateType.ON_LOCATION_CHANGED);
        // A camera answer is ignored by the alerts, so the location answer after it is the first
        // to compare against.
        alerts.onPinsReceived(pins, HERE, 52, PinManager.PinsUpdateType.ON_CAMERA_CHANGED);
        alerts.onPinsReceived(pins, HERE, 52, PinManager.PinsUpdateType.ON_LOCATION_CHANGED);
        shadowOf(Looper.getMainLooper()).idle();
        // The first list holds the pins entered within their range. scaleSouth points the other
        // way and weather2mi is outside its 1-mile range; accident, at 0.1 miles, is also in the
        // quarter-mile list.
        assertEquals(Arrays.asList(Arrays.asList("enter", "police3mi accident scaleNorth scaleUnknown", "accident")), events);

        // Going south, what is still watched but out of range is left: the quarter mile first.
        events.clear();
        // At 0.3 miles south the accident is 0.4 miles away, past a quarter mile but within its
        // 1-mile range. At 3 miles south every watched pin is out of range, early included.
        for (double south : new double[]{0.3, 3}) {
            LatLng there = new LatLng(HERE.latitude - south * MILE, HERE.longitude);
            MapJobsTest.fix(there, 0);
            alerts.onPinsReceived(pins, there, 52, PinManager.PinsUpdateType.ON_LOCATION_CHANGED);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList(Arrays.asList("leave", "", "accident"),
                Arrays.asList("leave", "early police3mi accident scaleNorth scaleUnknown", "")), events);
        alerts.removePinNotificationListener(listener); // held weakly: kept until here
    }

    @Test
    public void distancesAndTheirThresholds() {
        LatLng mileNorth = new LatLng(HERE.latitude + MILE, HERE.longitude);
        assertEquals(1, DistanceLocationsUtils.distanceInMiles(HERE, mileNorth), 0.01);
        assertEquals(1609, DistanceLocationsUtils.distanceInMeters(HERE, mileNorth), 20);
        assertEquals(5280, DistanceLocationsUtils.distanceInFeets(HERE, mileNorth), 60);
        assertEquals(0.5, DistanceLocationsUtils.feetsToMiles(2640), 1e-9);
        double[][] cases = {{1319, 1, 1, 1, 0}, {1320, 0, 1, 1, 0}, {2640, 0, 0, 1, 0}, {5280, 0, 0, 1, 1}, {10560, 0, 0, 0, 1}};
        for (double[] c : cases) {
            assertEquals(c[1] == 1, DistanceLocationsUtils.isLessThanQuarterMile(c[0]));
            assertEquals(c[2] == 1, DistanceLocationsUtils.isLessThanHalfMile(c[0]));
            assertEquals(c[3] == 1, DistanceLocationsUtils.isLessThanTwoMiles(c[0]));
            assertEquals(c[4] == 1, DistanceLocationsUtils.isMoreThanMile(c[0]));
        }
    }

    /** Waits for the answers to come to the count and the next poll to be set; gives its delay. */
    private static long nextPoll(List<?> results, int count) {
        Host.until(() -> results.size() == count
                && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    private static String pinId(String token, double north) throws Exception {
        // Creates a pin on the server as the given token's user, north degrees above HERE, and
        // returns the PinId the server assigns.
        return new JSONObject(Host.call("POST", MapJobsTest.API + "Pin/Create", token, new JSONObject().put("TypeCode", "7")
                .put("Latitude", HERE.latitude + north).put("Longitude", HERE.longitude).toString())).getString("PinId");
    }

    /** An event pin the given miles north of here. */
    private static EventPin pin(String id, PinType type, double miles, PinOptionType option) {
        // Float.NaN is passed in the same place where the other fixes pass a heading.
        return new EventPin(id, "", "", 0, true, "", "", 0, new LatLng(HERE.latitude + miles * MILE, HERE.longitude),
                type, new ArrayList<>(Arrays.asList(option)), Float.NaN, false);
    }

    private static UserPin user(String id, double miles) throws Exception {
        // The position goes in as a JSON object with Latitude and Longitude, the same shape the
        // server uses in pinId.
        JSONObject position = new JSONObject().put("Latitude", HERE.latitude + miles * MILE).put("Longitude", HERE.longitude);
        return new UserPin(id, position, id, "", "", User.FriendshipStatus.Unknown, id + "@example.com");
    }

    private static String ids(List<? extends Pin> pins) {
        StringBuilder ids = new StringBuilder();
        for (Pin pin : pins) {
            // Separates ids with single spaces; an empty list gives "".
            ids.append(ids.length() == 0 ? "" : " ").append(pin.getId());
        }
        return ids.toString();
    }
}
