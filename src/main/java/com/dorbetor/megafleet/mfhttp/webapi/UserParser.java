/*
 * Builds a User from one JSON object. Id and email must be present and non-empty, the text fields
 * default to "", the friendship flags collapse into a single status, and the position stays a raw
 * JSONObject. A rejected user and a body that is not a JSON object both end as
 * ResponseJSONFormatException, which UsersListParser relies on to skip single users.
 */
package com.dorbetor.megafleet.mfhttp.webapi;

import android.util.Log;

import com.dorbetor.megafleet.java.models.User;
import com.dorbetor.megafleet.mfhttp.MFHttpEntity;
import com.dorbetor.megafleet.mfhttp.MFHttpRequestResultParser;
import com.dorbetor.megafleet.mfhttp.MFHttpStringEntity;
import com.dorbetor.megafleet.mfhttp.ResponseJSONFormatException;

import javax.annotation.CheckForNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses one user object. A user without an id or an email is rejected.
 */
public class UserParser extends MFHttpRequestResultParser<User> {
    private static final String TAG = "MegaFleet - " + UserParser.class.getName();

    @CheckForNull
    @Override
    protected User parse(MFHttpEntity<?> entity) throws ResponseJSONFormatException {
        String content = ((MFHttpStringEntity) entity).getContent();
        try {
            JSONObject userJson = new JSONObject(content);
            String id = userJson.isNull("Id") ? "" : userJson.optString("Id");
            String email = userJson.isNull("Email") ? "" : userJson.optString("Email");
            // Thrown inside the try but not a JSONException, so it leaves the method directly
            // instead of going through the catch.
            if (id.isEmpty() || email.isEmpty()) {
                Log.e(TAG, "Wrong formatted JSON in server response: User id or user email is empty!");
                throw new ResponseJSONFormatException("User id or user email is empty!");
            }

            String nickName = userJson.isNull("NickName") ? "" : userJson.optString("NickName");
            String photoUrl = userJson.isNull("PhotoUrl") ? "" : userJson.optString("PhotoUrl");
            String photoThumbUrl = userJson.isNull("PhotoThumbUrl") ? "" : userJson.optString("PhotoThumbUrl");
            User.FriendshipStatus friendshipStatus;
            // The first true flag wins, in the order friend, request from, request to; a missing
            // flag reads as false. For example, IsFriend false with IsRequestSentTo true gives
            // WaitingForAcceptance.
            if (userJson.optBoolean("IsFriend")) {
                friendshipStatus = User.FriendshipStatus.Friend;
            } else if (userJson.optBoolean("IsRequestSentFrom")) {
                friendshipStatus = User.FriendshipStatus.Invited;
            } else if (userJson.optBoolean("IsRequestSentTo")) {
                friendshipStatus = User.FriendshipStatus.WaitingForAcceptance;
            } else {
                friendshipStatus = User.FriendshipStatus.Unknown;
            }
            // optJSONObject also yields null for a Position that is not an object, so position is
            // null unless a real object was sent.
            JSONObject position = userJson.isNull("Position") ? null : userJson.optJSONObject("Position");
            boolean isActive = userJson.optBoolean("IsActive");
            boolean isBlocked = userJson.optBoolean("IsBlocked");

            return new User(id, nickName, email, photoUrl, photoThumbUrl, friendshipStatus, position, isActive, isBlocked);
        } catch (JSONException e) {
            Log.e(TAG, "Wrong formatted JSON in server response: " + e.getMessage());
            throw new ResponseJSONFormatException(e.getMessage());
        }
    }
}
