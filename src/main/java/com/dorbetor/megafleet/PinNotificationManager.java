/*
 * Turns location-driven pin results into enter and leave notifications for event pins near the
 * user. Each ON_LOCATION_CHANGED batch from PinManager is filtered by category, distance and
 * heading, then merged into two tracked lists, a wide one and a small-area one, in which each pin
 * carries a New, Notified or Leaved status. updatePinNotifications then checks the reported
 * position against those pins: a New pin inside range becomes Notified and is reported as entered,
 * and a Notified pin outside range becomes Leaved and is reported as left. Reports go to the
 * highest-weight listener on the main thread; with no listener, entered wide-area pins become a
 * status bar notification. isFirstUpdate_ makes the first status pass silent, unless an empty
 * batch arrived before it.
 */
package com.dorbetor.megafleet;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.maps.model.LatLng;
import com.dorbetor.megafleet.activities.NotificationsActivity;
import com.dorbetor.megafleet.java.models.EventPin;
import com.dorbetor.megafleet.java.models.Pin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;

public class PinNotificationManager implements PinManager.OnPinsReceivedListener {

    public static final int PRIORITY_LOW = 1;
    public static final int PRIORITY_HIGH = 100;
    /**
     * Bounds for the doubled settings range in filterNewPinsByDistance, compared with distances in
     * miles.
     */
    public static final int MIN_PIN_FILTERING_RADIUS = 5;
    public static final int MAX_PIN_FILTERING_RADIUS = 30;

    /**
     * A fixed request code and notification id mean each status bar notification replaces the
     * previous one, and its PendingIntent is updated in place.
     */
    private static final int PENDING_INTENT_REQUEST_CODE = 2;
    private static final int PIN_NOTIFICATION_ID = 2;

    private static PinNotificationManager instance_ = null;

    /**
     * Maps each listener to its weight; weak keys let listeners be collected without removal, and
     * getListener picks the largest weight.
     */
    private final Map<OnPinNotificationListener, Integer> pinListeners_ =
            Collections.synchronizedMap(new WeakHashMap<OnPinNotificationListener, Integer>());

    /**
     * Pins kept by the distance and direction filters, each with its notification status. These
     * are synchronized lists, so any iteration must hold the list's own lock, as the methods here
     * do.
     */
    public final List<EventPinNotification> pins_ =
            Collections.synchronizedList(new ArrayList<EventPinNotification>());

    /**
     * Subset of the wide filter result that passed the half-mile check, tracked with its own
     * statuses against a quarter-mile enter test.
     */
    public final List<EventPinNotification> pinsForSmallArea_ =
            Collections.synchronizedList(new ArrayList<EventPinNotification>());

    private final Context context_;
    private final Handler mainThreadHandler_;
    private final PinsSettingHelper pinsSettingHelper_;
    /**
     * Suppresses reporting on the first status pass, so pins already in range at that point are
     * marked Notified without a notification; an empty batch also clears it.
     */
    private boolean isFirstUpdate_ = true;


    /**
     * New pins are reported on entry and Notified pins on leaving. Leaved pins are skipped by the
     * status pass and stay Leaved while the server keeps returning them, because merging keeps a
     * matched pin's status.
     */
    private enum PinNotificationStatus {
        New, Notified, Leaved;
    }

    private class EventPinNotification {
        private final EventPin pin_;
        private PinNotificationStatus pinStatus_;

        public EventPinNotification(Pin pin, PinNotificationStatus pinStatus) {
            // The cast relies on callers passing only pins whose category is EVENT, which every
            // filter here checks.
            pin_ = (EventPin) pin;
            setPinStatus(pinStatus);
        }

        public EventPin getPin() {
            return pin_;
        }

        public PinNotificationStatus getPinStatus() {
            return pinStatus_;
        }

        public void setPinStatus(PinNotificationStatus pinStatus_) {
            this.pinStatus_ = pinStatus_;
        }
    }

    private PinNotificationManager(Context context) {
        context_ = context.getApplicationContext();
        mainThreadHandler_ = new Handler(Looper.getMainLooper());
        pinsSettingHelper_ = new PinsSettingHelper(context);

        // Once registered, results arrive through onPinsReceived; PinManager holds this only
        // weakly, and the static instance_ keeps it reachable.
        PinManager.getInstance(context_).addPinListener(this);
    }


    /**
     * Lazily builds the shared instance; the context is used only on the first call.
     */
    public synchronized static PinNotificationManager getInstance(Context context) {
        if (instance_ == null)
            instance_ = new PinNotificationManager(context);

        return instance_;
    }


    @Override
    public void onPinsReceived(List<Pin> pins, LatLng location, double searchRadius, PinManager.PinsUpdateType pinsUpdateType) {

        // Camera results are ignored, so only location polls drive notifications.
        if (pinsUpdateType != PinManager.PinsUpdateType.ON_CAMERA_CHANGED) {
            // Works on a copy, so the list delivered to every PinManager listener is not touched
            // here.
            final List<Pin> pinsList = new ArrayList<Pin>();
            pinsList.addAll(pins);

            // Merging must finish before the status pass, which reads the updated lists.
            handleNewPins(pinsList);
            updatePinNotifications(location);
        }
    }

    /**
     * Adds pin notification listener
     *
     * @param listener     - listener for notification
     * @param serverWeight - listener priority
     * @throws java.lang.IllegalArgumentException if listener is null
     */
    @Nonnull
    public void addPinNotificationListener(OnPinNotificationListener listener, int serverWeight) {
        if (listener == null)
            throw new IllegalArgumentException("OnPinNotifactionListener can't be null");
        // Adding the same listener again replaces its weight.
        pinListeners_.put(listener, serverWeight);
    }

    /**
     * Stops receiving notifications of appearance of new pins by the user.
     *
     * @param listener listener
     */
    public void removePinNotificationListener(OnPinNotificationListener listener) {
        pinListeners_.remove(listener);
    }

    /**
     * Gets pins that was notificated.
     * @return Pins notificated to use
     */
    public List<EventPin> getNotificatedPins()
    {
        // Collects pins with status New or Notified from the wide list only, so pins not yet
        // reported as entered are included and small-area entries are not.
        final List<EventPin> eventPins = new ArrayList<EventPin>();
        synchronized (pins_) {
            for(EventPinNotification pinNotification : pins_){
                if (pinNotification.getPinStatus() != PinNotificationStatus.Leaved){
                    eventPins.add(pinNotification.getPin());
                }
            }
        }
        return eventPins;
    }

    /**
     * Get the latest user position and update pins
     */
    public void updateState(){
        // Results arrive later through onPinsReceived; with no known location nothing is
        // requested.
        final Location currentLocation = LocationReportingManager.getInstance(context_).getCurrentLocation();
        if (currentLocation != null) {
            PinManager.getInstance(context_).requestPinsByLocation(currentLocation);
        }
    }

    /**
     * Handles new updated pins
     *
     * @param pins pins received from server.
     */
    private void handleNewPins(List<Pin> pins) {
        // An empty batch leaves both tracked lists as they were but still clears isFirstUpdate_,
        // so the next pass can report.
        if (pins.size() == 0) {
            isFirstUpdate_ = false;
            return;
        }

        // Distance is filtered first and direction second; each filter also drops non-event pins.
        final List<Pin> filteredPins = filterNewPinsByDirection(filterNewPinsByDistance(pins));
        // Computed before merging because mergePinsLists removes matched pins from filteredPins,
        // so the small-area list draws from the full filter result.
        final List<Pin> filteredForSmallAreaPins = filterNewPinsBySmallRadius(filteredPins);
        mergePinsLists(filteredPins, pins_);
        mergePinsLists(filteredForSmallAreaPins, pinsForSmallArea_);
    }

    /**
     * Filters pins, by (is user location in current location pin area or not)
     *
     * @param pins pins
     * @return filtered pins
     */
    private List<Pin> filterNewPinsByDistance(List<Pin> pins) {
        List<Pin> filteredPins = new ArrayList<Pin>();
        for (int i = 0; i < pins.size(); i++) {
            if (pins.get(i).getPinCategory() == Pin.PinCategory.EVENT) {
                EventPin currentPin = (EventPin) pins.get(i);

                // The user's position comes from LocationReportingManager, not from the position
                // reported with the batch.
                final Location currentUserLoaction = LocationReportingManager.getInstance(context_).getCurrentLocation();
                final double distanceToPin = DistanceLocationsUtils.distanceInMiles(currentPin.getLocation(), currentUserLoaction);

                // The range from settings is doubled, then clamped to 5..30, and a range of 0 (for
                // example with notifications disabled) drops the pin. For example, 1 gives 2,
                // raised to 5; 10 gives 20; 20 gives 40, cut to 30.
                int rad = pinsSettingHelper_.getRange(currentPin.getType());
                rad = rad * 2;
                if (rad != 0) {
                    if (rad > MAX_PIN_FILTERING_RADIUS) rad = MAX_PIN_FILTERING_RADIUS;
                    else if (rad < MIN_PIN_FILTERING_RADIUS) rad = MIN_PIN_FILTERING_RADIUS;
                } else
                    continue;

                // The comparison is strict, so a pin exactly at the limit is dropped.
                if (distanceToPin < rad) {
                    filteredPins.add(pins.get(i));
                }
            }
        }
        return filteredPins;
    }


    /**
     * Filters pins, by (is user location in current location pin area or not)
     *
     * @param pins pins
     * @return filtered pins
     */
    private List<Pin> filterNewPinsBySmallRadius(List<Pin> pins) {
        List<Pin> filteredPins = new ArrayList<Pin>();
        for (int i = 0; i < pins.size(); i++) {
            if (pins.get(i).getPinCategory() == Pin.PinCategory.EVENT) {
                EventPin currentPin = (EventPin) pins.get(i);

                final Location currentUserLoaction = LocationReportingManager.getInstance(context_).getCurrentLocation();
                final double distanceToPin = DistanceLocationsUtils.distanceInFeets(currentPin.getLocation(),
                        currentUserLoaction);

                // Distance is in feet here, unlike the miles used by the wide filter.
                if (DistanceLocationsUtils.isLessThanHalfMile(distanceToPin)) {
                    filteredPins.add(pins.get(i));
                }
            }
        }
        return filteredPins;
    }


    /**
     * Filters pin's list by user direction.
     * Removes pins with other user's directions.
     *
     * @param pins pins
     * @return filtered pins list.
     */
    private List<Pin> filterNewPinsByDirection(List<Pin> pins) {
        List<Pin> filteredPins = new ArrayList<Pin>();
        for (int i = 0; i < pins.size(); i++) {
            if (pins.get(i).getPinCategory() == Pin.PinCategory.EVENT) {
                EventPin currentPin = (EventPin) pins.get(i);
                // Only SCALES pins are filtered by heading; other event pins pass through.
                if (currentPin.getType().equals(EventPin.PinType.SCALES)) {
                    final float userAzimuth = LocationReportingManager.getInstance(context_).getCurrentAzimuth();
                    final EventPin.PinOptionType userDirection = EventPin.getDirection(userAzimuth);
                    for (EventPin.PinOptionType option : currentPin.getOptions()) {
                        // True when either the option or the user's direction is UNKNOWN. An
                        // unknown user heading therefore keeps the pin, while a known heading
                        // needs an option that matches it or is UNKNOWN.
                        final boolean isInterestingDirections = !(option != EventPin.PinOptionType.UNKNOWN
                                && userDirection != EventPin.PinOptionType.UNKNOWN);
                        if (option.equals(userDirection) || isInterestingDirections) {
                            filteredPins.add(pins.get(i));
                            // One match is enough, and the break keeps the pin from being added
                            // twice.
                            break;
                        }
                    }
                } else {
                    filteredPins.add(pins.get(i));
                }
            }
        }
        return filteredPins;
    }


    /**
     * Merges(compares) old pins and new pins lists.
     * Adds pins from first list(new pins data) to second(old pins data)
     *
     * @param newPins new pins data
     * @param oldPins old pins data
     */
    private void mergePinsLists(List<Pin> newPins, List<EventPinNotification> oldPins) {
        // Pins missing from the new list are dropped along with their status. Matched pins keep
        // their status and are removed from newPins, so only unseen pins are added as New.
        // Example: old {A,B}, new {B,C} gives B with its old status plus C as New.
        synchronized (oldPins) {
            Iterator<EventPinNotification> iterator = oldPins.iterator();
            while (iterator.hasNext()) {
                EventPinNotification oldPin = iterator.next();

                boolean isFoundInNewPins = false;

                for (Pin pin : newPins) {
                    if (oldPin.getPin().getId().equals(pin.getId())) {
                        isFoundInNewPins = true;
                        // The break right after this removal leaves the for-each before its
                        // iterator advances, so changing newPins here does not throw
                        // ConcurrentModificationException.
                        newPins.remove(pin);
                        break;
                    }
                }

                if (!isFoundInNewPins) {
                    // Removing through the iterator keeps the outer walk valid.
                    iterator.remove();
                }
            }
        }

        for (Pin pin : newPins) {
            // Unseen pins start as New, so the next status pass can report them as entered.
            oldPins.add(new EventPinNotification(pin, PinNotificationStatus.New));
        }
    }

    /**
     * Gets pin notification listener OnPinNotificationListener with biggest weight
     *
     * @return listener OnPinNotificationListener with biggest weight
     */
    private OnPinNotificationListener getListener() {
        Map.Entry<OnPinNotificationListener, Integer> maxWeightListener = null;

        synchronized (pinListeners_) {
            for (Map.Entry<OnPinNotificationListener, Integer> pinNotificationListenerEntry : pinListeners_.entrySet()) {
                // Strictly greater keeps the first entry met on ties, and WeakHashMap iteration
                // order is unspecified; for example, weights 1, 100 and 100 yield one of the two
                // 100-weight listeners.
                if (maxWeightListener == null || pinNotificationListenerEntry.getValue().compareTo(maxWeightListener.getValue()) > 0) {
                    maxWeightListener = pinNotificationListenerEntry;
                }
            }
        }
        // Returns null when no listener is registered.
        if (maxWeightListener != null && maxWeightListener.getKey() != null) {
            return maxWeightListener.getKey();
        }
        return null;
    }

    /**
     * Show status bar notification if listener doesn't exist
     * or pass enter/leave pin notifications to listener.
     *
     * @param location user location
     */
    private void updatePinNotifications(final LatLng location) {
        // The listener is chosen once, so the enter and leave reports of this pass go to the same
        // one.
        final OnPinNotificationListener listener = getListener();

        if (location == null)
            return;

        // With an empty wide list, the small-area list is not examined either.
        if (pins_.size() == 0) {
            return;
        }

        final List<EventPin> enteredPins = new ArrayList<EventPin>();
        final List<EventPin> enteredPinsForSmallArea = new ArrayList<EventPin>();
        final List<EventPin> leavedPins = new ArrayList<EventPin>();
        final List<EventPin> leavedPinsForSmallArea = new ArrayList<EventPin>();

        synchronized (pins_) {
            for (EventPinNotification pinNotification : pins_) {
                if (pinNotification.getPinStatus() != PinNotificationStatus.New
                        && pinNotification.getPinStatus() != PinNotificationStatus.Notified)
                    continue;

                // The wide status pass uses the raw settings range, not the doubled and clamped
                // one used for filtering. For example, range 3 keeps pins within 6 miles, but a
                // pin enters only under 3 miles; range 0 leaves New pins New and turns Notified
                // pins Leaved.
                final int rad = pinsSettingHelper_.getRange(pinNotification.getPin().getType());
                final double distanceToLocation =
                        DistanceLocationsUtils.distanceInMiles(pinNotification.getPin().getLocation(), location);

                if (distanceToLocation < rad) {
                    if (pinNotification.getPinStatus() == PinNotificationStatus.New) {
                        enteredPins.add(pinNotification.getPin());
                        pinNotification.setPinStatus(PinNotificationStatus.Notified);
                    }
                } else if (pinNotification.getPinStatus() == PinNotificationStatus.Notified) {
                    leavedPins.add(pinNotification.getPin());
                    pinNotification.setPinStatus(PinNotificationStatus.Leaved);
                }
            }
        }

        synchronized (pinsForSmallArea_) {
            for (EventPinNotification pinNotification : pinsForSmallArea_) {
                if (pinNotification.getPinStatus() != PinNotificationStatus.New
                        && pinNotification.getPinStatus() != PinNotificationStatus.Notified)
                    continue;

                final double distanceToLocation =
                        DistanceLocationsUtils.distanceInFeets(pinNotification.getPin().getLocation(), location);

                // Entry here needs a quarter mile, tighter than the half-mile check that admitted
                // the pin to this list.
                if (DistanceLocationsUtils.isLessThanQuarterMile(distanceToLocation)) {
                    if (pinNotification.getPinStatus() == PinNotificationStatus.New) {
                        enteredPinsForSmallArea.add(pinNotification.getPin());
                        pinNotification.setPinStatus(PinNotificationStatus.Notified);
                    }
                } else if (pinNotification.getPinStatus() == PinNotificationStatus.Notified) {
                    leavedPinsForSmallArea.add(pinNotification.getPin());
                    pinNotification.setPinStatus(PinNotificationStatus.Leaved);
                }
            }
        }

        // Statuses were already updated above, so on the first pass pins in range become Notified
        // silently and leavings go unreported.
        if (isFirstUpdate_) {
            isFirstUpdate_ = false;
            return;
        }

        if (enteredPins.size() > 0 || enteredPinsForSmallArea.size() > 0) {
            // Without a listener, only wide-area entries produce a status bar notification, and
            // entries in the small area alone are not shown.
            if (listener == null && enteredPins.size() > 0) {
                showStatusbarNotification(enteredPins);
            } else if (listener != null) {
                // Posted to the main looper because this code runs on whichever thread PinManager
                // delivers on; the lists are not changed after posting.
                mainThreadHandler_.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onEnterPinsArea(enteredPins, enteredPinsForSmallArea);
                    }
                });
            }
        }

        if (leavedPins.size() > 0 || leavedPinsForSmallArea.size() > 0) {
            // Leavings are reported only to a listener; no status bar notification is shown for
            // them.
            if (listener != null) {
                mainThreadHandler_.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLeavePinsArea(leavedPins, leavedPinsForSmallArea);
                    }
                });
            }
        }
    }

    /**
     * Shows statusbar notification of user entered pins area
     *
     * @param enteredPins pins that user enter
     */
    private void showStatusbarNotification(List<EventPin> enteredPins) {
        final Intent resultIntent = NotificationsActivity.createIntent(context_);
        // FLAG_UPDATE_CURRENT keeps the existing PendingIntent and replaces its extras with those
        // of resultIntent.
        final PendingIntent pendingIntent =
                PendingIntent.getActivity(context_, PENDING_INTENT_REQUEST_CODE,
                        resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context_)
                        .setSmallIcon(R.drawable.img_notification)
                        .setContentTitle(context_.getString(R.string.app_name))
                        .setAutoCancel(true);

        String contentText;
        // One pin shows its type's title, and several show a count; for example, 3 pins format
        // R.string.notification_alerts_quantity with 3.
        if (enteredPins.size() == 1) {
            final int pinTitleId = enteredPins.get(0).getType().getTitleId();
            contentText = context_.getString(pinTitleId);
        } else {
            contentText = context_.getString(R.string.notification_alerts_quantity, enteredPins.size());
        }

        builder.setContentText(contentText);

        final String soundName =
                PreferenceManager.getDefaultSharedPreferences(context_).getString(context_.getString(R.string.key_alert_sound),
                        "horn");

        // The sound preference defaults to horn; none turns sound off, and any other value names a
        // raw resource in this package.
        if (!soundName.equals("none")) {
            final Uri sound = Uri.parse("android.resource://" + context_.getPackageName() + "/raw/" + soundName);
            builder.setSound(sound);
        }
        builder.setContentIntent(pendingIntent);

        final NotificationManager notificationManager =
                (NotificationManager) context_.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(PIN_NOTIFICATION_ID, builder.build());
    }

    /**
     * Callbacks run on the main thread, and either list of a pair may be empty.
     */
    public interface OnPinNotificationListener {
        void onEnterPinsArea(List<EventPin> eventPins, List<EventPin> eventPinsForSmallRadius);

        void onLeavePinsArea(List<EventPin> eventPins, List<EventPin> eventPinsForSmallRadius);
    }
}
