/*
 * Shows the user's nearby event pins, keeping only those within the notification range set for
 * each pin's type, and sorts them by distance or by last update. The list is first built at
 * creation from the pins PinNotificationManager has already notified about. While the activity is
 * resumed, each precise location fix requests fresh pins from PinManager, and the received pins
 * replace the list. The list view, current pins and sort type are kept in static fields so the
 * static picker dialog can re-sort and rebuild the adapter. The chosen sort is saved in default
 * shared preferences.
 */
package com.dorbetor.megafleet.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.dorbetor.megafleet.DistanceLocationsUtils;
import com.dorbetor.megafleet.LocationReportingManager;
import com.dorbetor.megafleet.PinManager;
import com.dorbetor.megafleet.PinNotificationManager;
import com.dorbetor.megafleet.PinsSettingHelper;
import com.dorbetor.megafleet.R;
import com.dorbetor.megafleet.activities.adapters.PinNotificationsAdapter;
import com.dorbetor.megafleet.activities.adapters.PinNotificationsAdapter.SortType;
import com.dorbetor.megafleet.content.database.ChatsTableHelper;
import com.dorbetor.megafleet.java.models.EventPin;
import com.dorbetor.megafleet.java.models.Pin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NotificationsActivity extends MegaFleetActivity implements LocationReportingManager.OnLocationUpdatedListener,
        PinManager.OnPinsReceivedListener {

    /**
     * Preference key whose stored value is the index of the chosen item in the sort options array;
     * it is also mapped to a SortType through getTypeById.
     */
    private final static String KEY_SORT_TYPE_ID = "sort_type";

    /**
     * Static so the static fillListWithSorting, which the dialog also calls, can reach it; each
     * onCreate points it at the newest activity's list.
     */
    private static ListView notificationsList_;

    /**
     * Written by onCreate and onPinsReceived as whole new lists, then sorted in place by
     * fillListWithSorting.
     */
    private static List<EventPin> pins_ = new ArrayList<>();

    private static SortType sortType_;

    public static Intent createIntent(Context context) {
        return new Intent(context, NotificationsActivity.class);
    }

    /**
     * Keeps a pin when its distance in miles is no more than the integer range for its type. For
     * example, with a range of 5, pins at 4.2 and 5.0 miles are kept and one at 5.1 is dropped. An
     * empty input gives an empty list.
     */
    private static List<EventPin> filterPinsByDistance(Context context, List<EventPin> pins) {
        PinsSettingHelper pinsSettingHelper = new PinsSettingHelper(context);
        List<EventPin> filteredPins = new ArrayList<>();

        for (EventPin pin : pins) {
            Location currentUserLocation = LocationReportingManager.getInstance(context).getCurrentLocation();
            double distanceToPin = DistanceLocationsUtils.distanceInMiles(pin.getLocation(), currentUserLocation);
            int notificationRadius = pinsSettingHelper.getRange(pin.getType());

            if (distanceToPin <= notificationRadius) {
                filteredPins.add(pin);
            }
        }

        return filteredPins;
    }

    private static class TimeComparator implements Comparator<EventPin> {

        @Override
        public int compare(EventPin lhs, EventPin rhs) {
            Long lhsTime = lhs.getUpdateDateTime();
            Long rhsTime = rhs.getUpdateDateTime();

            // Arguments are reversed so the newest update comes first: times 100 and 200 sort as
            // 200, then 100.
            return rhsTime.compareTo(lhsTime);
        }

    }

    private static class DistanceComparator implements Comparator<EventPin> {

        @Override
        public int compare(EventPin lhs, EventPin rhs) {
            Float lhsDistance = lhs.getDistance();
            Float rhsDistance = rhs.getDistance();

            // Ascending, so the nearest pin comes first; it uses the distance stored on the pin,
            // not the one computed in filterPinsByDistance.
            return lhsDistance.compareTo(rhsDistance);
        }

    }

    public static class SortTypePickerDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Falls back to 0 when nothing is saved, and preselects that item in the dialog.
            int sortTypeId = prefs.getInt(KEY_SORT_TYPE_ID, 0);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.notification_sort_options_title);
            builder.setSingleChoiceItems(R.array.notification_sort_options, sortTypeId,
                    new DialogInterface.OnClickListener() {
                        @SuppressLint("CommitPrefEdits")
                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                            // The clicked index is used both as the SortType id and as the saved
                            // value, so the order of the options array lines up with the ids.
                            sortType_ = SortType.getTypeById(which);
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putInt(KEY_SORT_TYPE_ID, which);
                            // commit writes synchronously, which is why the lint warning is
                            // suppressed above.
                            edit.commit();
                            // Re-sorts the shared static pins_ and sets a new adapter on the
                            // shared list view.
                            fillListWithSorting(getActivity(), sortType_);

                            dialog.dismiss();
                        }
                    }
            );

            return builder.create();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ac_notifications);

        LinearLayout messagesBar = (LinearLayout) findViewById(R.id.messages_bar);
        TextView messagesText = (TextView) findViewById(R.id.messages_notification);
        notificationsList_ = (ListView) findViewById(R.id.notifications_list);

        notificationsList_.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The pin is read from the adapter the list shows, since pins_ may already hold
                // newer pins whose adapter is not attached yet.
                startActivity(MapActivity.createIntent(NotificationsActivity.this,
                        ((EventPin) parent.getItemAtPosition(position)).getLocation()));
                finish();
            }
        });

        // The messages bar stays visible only when there are unread messages, and its text uses
        // the plural form for the count.
        int messagesQuantity = ChatsTableHelper.getAllNewMessagesQuantity(this);
        if (messagesQuantity > 0) {
            String alert = getResources().getQuantityString(R.plurals.notification_messages,
                    messagesQuantity, messagesQuantity);
            messagesText.setText(alert);
        } else {
            messagesBar.setVisibility(View.GONE);
        }

        // The saved sort is restored before the first fill, so the list opens in the last chosen
        // order.
        sortType_ = SortType.getTypeById(PreferenceManager.getDefaultSharedPreferences(this)
                .getInt(KEY_SORT_TYPE_ID, 0));

        pins_ = filterPinsByDistance(this, PinNotificationManager.getInstance(this)
                .getNotificatedPins());
        fillListWithSorting(this, sortType_);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the removals in onPause, so location and pin callbacks arrive only while the
        // activity is resumed.
        LocationReportingManager.getInstance(this).addPreciseLocationListener(this);
        PinManager.getInstance(this).addPinListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PinManager.getInstance(this).removePinListener(this);
        LocationReportingManager.getInstance(this).removePreciseLocationListener(this);
    }

    @Override
    public void onLocationUpdate(Location location) {
        // Each precise fix triggers a pin request, whose result comes back through onPinsReceived.
        PinManager.getInstance(this).requestPinsByLocation(location);
    }

    @Override
    public void onPinsReceived(List<Pin> pins, LatLng center, double searchRadius,
                               PinManager.PinsUpdateType updateType) {
        List<EventPin> eventPins = new ArrayList<>();
        for (Pin pin : pins) {
            // The instanceof check guards the cast. The category check further limits the list to
            // EVENT pins.
            if (pin instanceof EventPin && pin.getPinCategory() == Pin.PinCategory.EVENT) {
                eventPins.add((EventPin) pin);
            }
        }

        // The filtered pins replace the whole list. The adapter is rebuilt through runOnUiThread
        // because setAdapter touches views.
        pins_ = filterPinsByDistance(this, eventPins);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fillListWithSorting(NotificationsActivity.this, sortType_);
            }
        });
    }

    public void onMessagesClick(View v) {
        startActivity(ChatListActivity.createIntent(this));
        // Finishing means Back from the chat list does not return here.
        finish();
    }

    public void onSortClick(View v) {
        SortTypePickerDialog dialog = new SortTypePickerDialog();
        // The class name serves as the fragment tag.
        dialog.show(getFragmentManager(), NotificationsActivity.class.getName());
    }

    public void onBackClick(View v) {
        finish();
    }

    private static void fillListWithSorting(Context context, SortType sortType) {
        // The switch has no default, so any other SortType leaves pins_ in its current order.
        switch (sortType) {
            case BY_DISTANCE:
                Collections.sort(pins_, new DistanceComparator());
                break;
            case BY_LAST_UPDATE:
                Collections.sort(pins_, new TimeComparator());
        }

        // The static sortType_ is given to the adapter rather than the parameter. Every shown
        // caller passes that same field, so the two match.
        PinNotificationsAdapter adapter = new PinNotificationsAdapter(context, pins_,
                sortType_);

        notificationsList_.setAdapter(adapter);
    }

}
