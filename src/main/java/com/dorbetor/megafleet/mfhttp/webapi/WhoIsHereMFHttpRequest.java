/*
 * Posts a JSON array of email addresses to the WhoIsHere endpoint, with an X-authorization header
 * and a user authorization header built from the token, and parses the reply into users. getEntity
 * builds the body from the stored email list. The nested parser reads the response's
 * "AlreadyFriends" array and then its "InviteToFriends" array, prefixes each user's photo URLs
 * with a host string, and returns one combined list in that order. A single malformed user is
 * dropped, while a malformed envelope is logged and rethrown as ResponseJSONFormatException.
 */
package com.dorbetor.megafleet.mfhttp.webapi;

import android.util.Log;

import com.dorbetor.megafleet.java.models.User;
import com.dorbetor.megafleet.mfhttp.MFHttpEntity;
import com.dorbetor.megafleet.mfhttp.MFHttpPost;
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

public class WhoIsHereMFHttpRequest extends MFHttpPost {

    private List<String> emails;
    private String megafleetToken_;

    /**
     * Keeps the caller's list reference, so later changes to it show up in the body, and a null
     * list fails only when getEntity iterates it.
     */
    public WhoIsHereMFHttpRequest(String megafleetToken, List<String> emails) {
        megafleetToken_ = megafleetToken;
        this.emails = emails;
    }

    @Override
    public String getUri() {
        return "https://fleet-api.example/api/Users/WhoIsHere";
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        MegaFleetWebApiUtils.addXAuthorizationHeader(headers);
        MegaFleetWebApiUtils.addUserAuthorizationHeader(headers, megafleetToken_);
        // Matches the body from getEntity, which is a JSON array string.
        headers.put("Content-Type", "application/json");
        return headers;
    }

    @Override
    public MFHttpEntity<?> getEntity() {
        // For example, emails ["a@x", "b@y"] give the body ["a@x","b@y"], and an empty list gives
        // [].
        JSONArray emailsJSONArray = new JSONArray();
        for (String email : emails) {
            emailsJSONArray.put(email);
        }
        return new MFHttpStringEntity(emailsJSONArray.toString());
    }

    public static class WhoIsHereParser extends MFHttpRequestResultParser<List<User>> {

        private static final String TAG = "MegaFleet - " +  UsersListParser.class.getName();

        @Override
        @CheckForNull
        protected List<User> parse(MFHttpEntity<?> entity) throws ResponseJSONFormatException {
            // Assumes a string entity; any other type throws ClassCastException, which the
            // JSONException handler below does not catch.
            String content = ((MFHttpStringEntity) entity).getContent();
            try {
                UserParser userParser = new UserParser();
                List<User> usersList = new ArrayList<User>();
                JSONObject entityContentJson = new JSONObject(content);
                // getJSONArray throws if the key is missing or not an array, so both keys must be
                // present or the whole response is rejected.
                JSONArray usersJsonArray = entityContentJson.getJSONArray("AlreadyFriends");
                for (int i = 0; i < usersJsonArray.length(); i++) {
                    JSONObject userJson = usersJsonArray.getJSONObject(i);
                    try {
                        User user = userParser.parse(new MFHttpStringEntity(userJson.toString()));
                        // Drops the trailing "/", so a photo path that begins with "/" joins
                        // without a double slash; a null path becomes the text "null" after the
                        // host.
                        String host = "http://fleet-api.example/".substring(0, "http://fleet-api.example/".length() - 1);
                        user.setPhotoUrl(host + user.getPhotoUrl());
                        user.setPhotoThumbUrl(host + user.getPhotoThumbUrl());
                        usersList.add(user);
                    }
                    catch (ResponseJSONFormatException ex) {
                        // users that fail to parse are skipped
                    }
                }
                // These users are appended after the friends, and duplicates across the two arrays
                // are kept.
                usersJsonArray = entityContentJson.getJSONArray("InviteToFriends");
                for (int i = 0; i < usersJsonArray.length(); i++) {
                    JSONObject userJson = usersJsonArray.getJSONObject(i);
                    try {
                        User user = userParser.parse(new MFHttpStringEntity(userJson.toString()));
                        String host = "http://fleet-api.example/".substring(0, "http://fleet-api.example/".length() - 1);
                        user.setPhotoUrl(host + user.getPhotoUrl());
                        user.setPhotoThumbUrl(host + user.getPhotoThumbUrl());
                        usersList.add(user);
                    }
                    catch (ResponseJSONFormatException ex) {
                        // users that fail to parse are skipped
                    }
                }
                // An empty list is returned when both arrays are empty.
                return usersList;

            } catch (JSONException e) {
                Log.e(TAG, "Wrong formatted JSON in server response: " + e.getMessage());
                // Only the JSON error message is carried over, not the original exception.
                throw new ResponseJSONFormatException(e.getMessage());
            }
        }
    }

}
