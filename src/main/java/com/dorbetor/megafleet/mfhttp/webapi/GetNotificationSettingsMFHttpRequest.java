/*
 * Fetches the user's notification settings, one entry per pin type, and parses them into
 * NotificationSettingsItem objects. The request has no query parameters and carries the
 * authorization headers built from the token. The nested parser reads a top-level JSON array and
 * drops entries that lack any of the three identifying strings. It fills missing optional values
 * with defaults, so it throws ResponseJSONFormatException only when the JSON structure itself is
 * malformed.
 */
package com.dorbetor.megafleet.mfhttp.webapi;

import android.util.Log;

import com.dorbetor.megafleet.java.models.NotificationSettingsItem;
import com.dorbetor.megafleet.mfhttp.MFHttpEntity;
import com.dorbetor.megafleet.mfhttp.MFHttpGet;
import com.dorbetor.megafleet.mfhttp.MFHttpRequestResultParser;
import com.dorbetor.megafleet.mfhttp.MFHttpStringEntity;
import com.dorbetor.megafleet.mfhttp.ResponseJSONFormatException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.CheckForNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetNotificationSettingsMFHttpRequest extends MFHttpGet {
    private String megafleetToken_;


    public GetNotificationSettingsMFHttpRequest(String megafleetToken) {
        megafleetToken_ = megafleetToken;
    }

    @Override
    public String getUriWithoutParameters() {
        return "https://api.service.example/api/Users/NotificationSettings";
    }

    @Override
    public Map<String, String> getParameters() {
        // Null rather than an empty map: this request sends no query parameters.
        return null;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        MegaFleetWebApiUtils.addXAuthorizationHeader(headers);
        MegaFleetWebApiUtils.addUserAuthorizationHeader(headers, megafleetToken_);
        return headers;
    }



    public static class NotificationSettingsListParser extends MFHttpRequestResultParser<List<NotificationSettingsItem>>{
        private static final String TAG = "MegaFleet - " + NotificationSettingsListParser.class.getName();

        @CheckForNull
        @Override
        protected List<NotificationSettingsItem> parse(MFHttpEntity<?> entity) throws ResponseJSONFormatException {
            // The cast requires an MFHttpStringEntity; any other entity type throws
            // ClassCastException outside the JSON error handling.
            String content = ((MFHttpStringEntity)entity).getContent();
            JSONArray notificationSettingsItemsJsonArray = null;
            try {
                List<NotificationSettingsItem> notificationSettingsItemsList = new ArrayList<>();
                // A non-array body, or an element that isn't an object at getJSONObject, throws
                // JSONException, which is rethrown as ResponseJSONFormatException.
                notificationSettingsItemsJsonArray = new JSONArray(content);

                for (int i = 0; i < notificationSettingsItemsJsonArray.length(); i++) {
                    JSONObject notificationSettingsItemJson = notificationSettingsItemsJsonArray.getJSONObject(i);

                    // Keys map across names: PinTypeId fills typeId, TypeName fills
                    // typeDescription and TypeCode fills typeName. isNull guards against optString
                    // returning "null".
                    String typeId = notificationSettingsItemJson.isNull("PinTypeId") ? "" : notificationSettingsItemJson.optString("PinTypeId");
                    String typeDescription = notificationSettingsItemJson.isNull("TypeName") ? "" : notificationSettingsItemJson.optString("TypeName");
                    String typeName = notificationSettingsItemJson.isNull("TypeCode") ? "" : notificationSettingsItemJson.optString("TypeCode");

                    // An empty string among the three drops this entry and moves on to the next,
                    // so one incomplete item does not fail the list.
                    if (typeId.isEmpty() || typeDescription.isEmpty() || typeName.isEmpty()) {
                        continue;  // skip item with required fields missed
                    }
                    // An absent or null radius becomes 1, but a present non-numeric value becomes
                    // 0 through optInt. A numeric string such as "5" is coerced to 5.
                    int notificationRadius = notificationSettingsItemJson.isNull("NotificationRadius") ? 1 : notificationSettingsItemJson.optInt("NotificationRadius");
                    // A missing push flag, or one that can't be coerced to a boolean, defaults to
                    // false.
                    boolean isPushNotificationEnabled = notificationSettingsItemJson.optBoolean("IsPushNotificationsEnabled");

                    notificationSettingsItemsList.add(new NotificationSettingsItem(
                            typeId, typeDescription, typeName, notificationRadius, isPushNotificationEnabled));
                }
                return notificationSettingsItemsList;
            } catch (JSONException e) {
                Log.e(TAG, "Wrong formatted JSON in server response: " + e.getMessage());
                throw new ResponseJSONFormatException(e.getMessage());
            }
        }
    }
}
