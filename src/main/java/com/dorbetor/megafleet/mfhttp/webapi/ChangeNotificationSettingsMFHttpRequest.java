/*
 * Builds the POST request that replaces per-pin notification settings, turning a map of pin type
 * code to radius into a JSON array body. Each map entry becomes one object in the array. The
 * headers declare JSON content, and a JSON error is rethrown unchecked.
 */
package com.dorbetor.megafleet.mfhttp.webapi;

import com.dorbetor.megafleet.mfhttp.MFHttpEntity;
import com.dorbetor.megafleet.mfhttp.MFHttpPost;
import com.dorbetor.megafleet.mfhttp.MFHttpStringEntity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * /api/Users/NotificationSettings
 * Change notification data settings
 * Parameters:
 * Body - Array of Notification Settings object :
 * TypeCode - pin type code
 * NotificationRadius - radius for receiving notifications
 * IsPushNotificationsEnabled - always true
 * </pre>
 **/
public class ChangeNotificationSettingsMFHttpRequest extends MFHttpPost {

    private String megafleetToken_;
    /**
     * The key is the pin type code (sent as a string TypeCode), and the value is the notification
     * radius. The map is used by reference, so later changes by the caller show up in the next
     * getEntity call.
     */
    private Map<String, Integer> pinNotificationSettings_;

    public ChangeNotificationSettingsMFHttpRequest(String megafleetToken, Map<String, Integer> pinNotificationSettings) {
        megafleetToken_ = megafleetToken;
        pinNotificationSettings_ = pinNotificationSettings;
    }

    @Override
    public String getUri() {
        return "https://api-host.example/api/Users/NotificationSettings";
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        MegaFleetWebApiUtils.addXAuthorizationHeader(headers);
        MegaFleetWebApiUtils.addUserAuthorizationHeader(headers, megafleetToken_);
        headers.put("Content-Type", "application/json");
        return headers;
    }

    @Override
    public MFHttpEntity<?> getEntity() {
        try {
            JSONArray notificationSettingsJsonArray = new JSONArray();
            // The array order follows the map's entrySet order, which for a HashMap is
            // unspecified. An empty map produces the body [].
            for (Map.Entry<String, Integer> entry : pinNotificationSettings_.entrySet()) {
                JSONObject notificationSettingsJson = new JSONObject();
                notificationSettingsJson.put("TypeCode", entry.getKey());
                // A null Integer value would make org.json drop the NotificationRadius key from
                // that entry.
                notificationSettingsJson.put("NotificationRadius", entry.getValue());
                // Push notifications are set to true for every entry; no argument can turn them
                // off.
                notificationSettingsJson.put("IsPushNotificationsEnabled", true);
                notificationSettingsJsonArray.put(notificationSettingsJson);
            }

            return new MFHttpStringEntity(notificationSettingsJsonArray.toString());
        } catch (JSONException e) {
            throw new RuntimeException("Wrong formatted json", e);
        }
    }
}
