/*
 * Builds an authenticated GET request for the user's main settings and parses the response body
 * into a MainSettings object. The request side supplies a fixed address, no query parameters and
 * headers built from the stored token. The nested parser is applied separately to the response
 * entity and either returns a fully populated MainSettings or throws ResponseJSONFormatException.
 */
package com.dorbetor.megafleet.mfhttp.webapi;

import android.util.Log;

import com.dorbetor.megafleet.java.models.MainSettings;
import com.dorbetor.megafleet.mfhttp.MFHttpEntity;
import com.dorbetor.megafleet.mfhttp.MFHttpGet;
import com.dorbetor.megafleet.mfhttp.MFHttpRequestResultParser;
import com.dorbetor.megafleet.mfhttp.MFHttpStringEntity;
import com.dorbetor.megafleet.mfhttp.ResponseJSONFormatException;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.CheckForNull;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMainSettingsMFHttpRequest extends MFHttpGet {
    /**
     * Token passed to the user authorization header on each getHeaders call; it is not checked for
     * null here.
     */
    private String megafleetToken_;


    public GetMainSettingsMFHttpRequest(String megafleetToken) {
        megafleetToken_ = megafleetToken;
    }

    @Override
    public String getUriWithoutParameters() {
        return "https://api.service.example/api/Users/Settings";
    }

    @Override
    public Map<String, String> getParameters() {
        // Returns null rather than an empty map, so this request carries no query parameters.
        return null;
    }

    @Override
    public Map<String, String> getHeaders() {
        // A fresh map is built on every call, so a caller changing the result does not affect
        // later calls.
        Map<String, String> headers = new HashMap<>();
        MegaFleetWebApiUtils.addXAuthorizationHeader(headers);
        MegaFleetWebApiUtils.addUserAuthorizationHeader(headers, megafleetToken_);
        return headers;
    }



    public static class MainSettingsParser extends MFHttpRequestResultParser<MainSettings>{
        private static final String TAG = "MegaFleet - " + MainSettingsParser.class.getName();

        @CheckForNull
        @Override
        protected MainSettings parse(MFHttpEntity<?> entity) throws ResponseJSONFormatException {
            // The entity must be an MFHttpStringEntity; any other type fails this cast with
            // ClassCastException before the try block is reached.
            String content = ((MFHttpStringEntity)entity).getContent();
            JSONObject mainSettingsJson = null;
            try {
                mainSettingsJson = new JSONObject(content);

                // All seven keys are required: getBoolean and getString throw JSONException when a
                // key is missing or its value can't be coerced, and that aborts the whole parse.
                boolean isVisibleOnMap = mainSettingsJson.getBoolean("IsVisibleOnMap");
                boolean isSeeOnlyFriends = mainSettingsJson.getBoolean("SeeOnlyFriends");
                boolean isTrafficVisible = mainSettingsJson.getBoolean("IsTrafficVisible");
                boolean isSatteliteMapEnabled = mainSettingsJson.getBoolean("IsSatteliteMapEnabled");
                boolean isSleepDisabled = mainSettingsJson.getBoolean("IsDisableSleep");
                String deviceToken = mainSettingsJson.getString("DeviceToken");
                String deviceTypeShortCode = mainSettingsJson.getString("DeviceTypeShortCode");

                return new MainSettings(isVisibleOnMap, isSeeOnlyFriends, isTrafficVisible, isSatteliteMapEnabled,
                        isSleepDisabled, deviceToken, deviceTypeShortCode);
            } catch (JSONException e) {
                Log.e(TAG, "Wrong formatted JSON in server response: " + e.getMessage());
                throw new ResponseJSONFormatException(e.getMessage());
            }
        }
    }
}
