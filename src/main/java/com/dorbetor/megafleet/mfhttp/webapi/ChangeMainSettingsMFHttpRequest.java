/*
 * Builds the PUT request that saves the user's main app settings, five boolean flags plus a device
 * token. The values are stored by the constructor and turned into one JSON object each time
 * getEntity runs. A JSON building error becomes an unchecked exception.
 */
package com.dorbetor.megafleet.mfhttp.webapi;

import com.dorbetor.megafleet.mfhttp.MFHttpEntity;
import com.dorbetor.megafleet.mfhttp.MFHttpPut;
import com.dorbetor.megafleet.mfhttp.MFHttpStringEntity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeMainSettingsMFHttpRequest extends MFHttpPut {

    private String megafleetToken_;
    /**
     * Sent under the key IsVisibleOnMap.
     */
    private boolean isMapVisible_;
    /**
     * Sent under the key SeeOnlyFriends, not under a driver-named key.
     */
    private boolean isDriversVisible_;
    private boolean isTrafficVisible_;
    private boolean isSatteliteMapEnabled_;
    private boolean isSleepDisabled_;
    /**
     * Sent as DeviceToken; with org.json, putting a null value removes the key, so a null token
     * leaves DeviceToken out of the body entirely.
     */
    private String deviceToken_;

    public ChangeMainSettingsMFHttpRequest(String megafleetToken, boolean isMapVisible, boolean isDriversVisible, boolean isTrafficVisible,
                                           boolean isSatteliteMapEnabled, boolean isSleepDisabled, String deviceToken) {
        megafleetToken_ = megafleetToken;
        isMapVisible_ = isMapVisible;
        isDriversVisible_ = isDriversVisible;
        isTrafficVisible_ = isTrafficVisible;
        isSatteliteMapEnabled_ = isSatteliteMapEnabled;
        isSleepDisabled_ = isSleepDisabled;
        deviceToken_ = deviceToken;
    }

    @Override
    public String getUri() {
        return "https://api-host.example/api/Users/Settings";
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
            JSONObject usersSettingsJson = new JSONObject();
            usersSettingsJson.put("IsVisibleOnMap", isMapVisible_);
            usersSettingsJson.put("SeeOnlyFriends", isDriversVisible_);
            usersSettingsJson.put("IsTrafficVisible", isTrafficVisible_);
            usersSettingsJson.put("IsSatteliteMapEnabled", isSatteliteMapEnabled_);
            usersSettingsJson.put("IsDisableSleep", isSleepDisabled_);
            usersSettingsJson.put("DeviceToken", deviceToken_);
            // A constant string "1" is sent on every call, independent of any constructor
            // argument.
            usersSettingsJson.put("DeviceTypeShortCode", "1");
            return new MFHttpStringEntity(usersSettingsJson.toString());
        } catch (JSONException e) {
            // JSONException is checked, so it is wrapped in a RuntimeException to fit the
            // getEntity signature, keeping the JSON error as the cause.
            throw new RuntimeException("Wrong formatted json", e);
        }
    }
}
