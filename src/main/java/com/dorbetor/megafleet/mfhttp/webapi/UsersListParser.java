/*
 * Parses a bare JSON array by feeding each element, serialised back to text, to one shared
 * UserParser and collecting the users it returns. An empty array gives an empty list, not null.
 */
package com.dorbetor.megafleet.mfhttp.webapi;

import android.util.Log;

import com.dorbetor.megafleet.java.models.User;
import com.dorbetor.megafleet.mfhttp.MFHttpEntity;
import com.dorbetor.megafleet.mfhttp.MFHttpRequestResultParser;
import com.dorbetor.megafleet.mfhttp.MFHttpStringEntity;
import com.dorbetor.megafleet.mfhttp.ResponseJSONFormatException;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.CheckForNull;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Parses a bare JSON array of user objects; users that UserParser rejects are skipped.
 */
public class UsersListParser extends MFHttpRequestResultParser<List<User>> {
    private static final String TAG = "MegaFleet - " + UsersListParser.class.getName();

    @CheckForNull
    @Override
    protected List<User> parse(MFHttpEntity<?> entity) throws ResponseJSONFormatException {
        String content = ((MFHttpStringEntity) entity).getContent();
        try {
            // parse is protected, which still allows this call from the same package.
            UserParser userParser = new UserParser();
            List<User> usersList = new ArrayList<>();
            JSONArray usersJsonArray = new JSONArray(content);
            for (int i = 0; i < usersJsonArray.length(); i++) {
                try {
                    // Only ResponseJSONFormatException is caught per element. An element that is
                    // not an object makes getJSONObject throw JSONException, which fails the whole
                    // list. For [{"Id":"a","Email":"b"},{"Id":""}] the result holds one user.
                    usersList.add(userParser.parse(new MFHttpStringEntity(usersJsonArray.getJSONObject(i).toString())));
                } catch (ResponseJSONFormatException ex) {
                    // users that fail to parse are skipped
                }
            }
            return usersList;
        } catch (JSONException e) {
            Log.e(TAG, "Wrong formatted JSON in server response: " + e.getMessage());
            throw new ResponseJSONFormatException(e.getMessage());
        }
    }
}
