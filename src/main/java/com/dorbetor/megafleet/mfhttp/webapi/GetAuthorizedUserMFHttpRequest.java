/*
 * Loads the signed-in user with an authenticated GET. The server picks the user from the token in
 * the Authorization header, so the URI names no id. The nested parser turns the JSON reply into a
 * User and fills each text field it cannot find with an empty string.
 */
package com.dorbetor.megafleet.mfhttp.webapi;

import android.util.Log;

import com.dorbetor.megafleet.java.models.User;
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

/**
 * GET request for the signed-in user, selected by the user token in the headers.
 */
public class GetAuthorizedUserMFHttpRequest extends MFHttpGet {
    private String megafleetToken_;

    public GetAuthorizedUserMFHttpRequest(String megafleetToken) {
        megafleetToken_ = megafleetToken;
    }

    @Override
    public String getUriWithoutParameters() {
        return "https://api.service.example/api/Users/Current";
    }

    @Override
    public Map<String, String> getParameters() {
        // No query parameters are sent.
        return null;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        MegaFleetWebApiUtils.addXAuthorizationHeader(headers);
        // This header is what identifies the user; with a null or empty token the request carries
        // only the application key.
        MegaFleetWebApiUtils.addUserAuthorizationHeader(headers, megafleetToken_);
        return headers;
    }

    /**
     * Unlike UserParser, a user without an id is returned, with an empty id, for the caller to
     * report.
     */
    public static class AuthorizedUserParser extends MFHttpRequestResultParser<User> {
        private static final String TAG = "MegaFleet - " + AuthorizedUserParser.class.getName();

        @CheckForNull
        @Override
        protected User parse(MFHttpEntity<?> entity) throws ResponseJSONFormatException {
            String content = ((MFHttpStringEntity) entity).getContent();
            try {
                JSONObject userJson = new JSONObject(content);
                // isNull is true for a missing key and for a JSON null, and either case gives "",
                // while optString turns any other value into text; e.g. {"Id":42,"Email":null}
                // gives id "42" and email "".
                String id = userJson.isNull("Id") ? "" : userJson.optString("Id");
                String nickName = userJson.isNull("NickName") ? "" : userJson.optString("NickName");
                String email = userJson.isNull("Email") ? "" : userJson.optString("Email");
                String photoUrl = userJson.isNull("PhotoUrl") ? "" : userJson.optString("PhotoUrl");
                String photoThumbUrl = userJson.isNull("PhotoThumbUrl") ? "" : userJson.optString("PhotoThumbUrl");
                // Only the five text fields come from the reply; the remaining constructor
                // arguments are fixed values, the same for every parsed user.
                return new User(id, nickName, email, photoUrl, photoThumbUrl, User.FriendshipStatus.Unknown, null, false, false);
            } catch (JSONException e) {
                Log.e(TAG, "Wrong formatted JSON in server response: " + e.getMessage());
                // Content that is not a JSON object ends up here. It is logged, then rethrown as
                // ResponseJSONFormatException so callers handle a single exception type.
                throw new ResponseJSONFormatException(e.getMessage());
            }
        }
    }
}
