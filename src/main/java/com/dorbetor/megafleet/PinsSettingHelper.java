/*
 * Reads the per-type notification range and the friends-only flag from shared preferences for the
 * pin managers. A range comes from a dedicated preferences file and falls back to 0 when
 * notifications are switched off there, while the friends flag comes from the default preferences.
 */
package com.dorbetor.megafleet;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorbetor.megafleet.java.models.EventPin;

public class PinsSettingHelper {
    private static final String DEFAULT_RANGE_VALUE = "1";
    private final Context context_;

    public PinsSettingHelper(Context context_) {
        this.context_ = context_;
    }

    /**
     * Return type's range from sharedPreferences
     *
     * @param  type  the event type
     */
    public int getRange(EventPin.PinType type) {
        // Stays 0 when notifications are switched off, and the distance filter in
        // PinNotificationManager then drops the pin.
        int range = 0;

        final SharedPreferences prefs =
                context_.getSharedPreferences("notifications_preferences", Context.MODE_PRIVATE);
        final boolean isNotificationEnabled =
                prefs.getBoolean("isNotificationsEnabled", true);

        if (isNotificationEnabled) {
            // Ranges are stored as strings keyed per type, default to 1 when unset, and are parsed
            // with Integer.parseInt.
            range =
                    Integer.parseInt(prefs.getString(type.getKey(context_), DEFAULT_RANGE_VALUE));
        }

        return range;
    }

    /**
     * Return whether show only friends from settings
     */
    public boolean showOnlyFriends() {
        final SharedPreferences prefs = PreferenceManager.
                getDefaultSharedPreferences(context_);

        // False when the setting was never stored.
        return prefs.
                getBoolean(context_.getString(R.string.key_see_only_friends), false);
    }
}
