/*
 * Wraps a User as a map pin of the USER category, exposing the user's server id as the pin id and
 * a LatLng built from the user's position JSON. The constructor builds a full User only when an id
 * and position JSON are both given, and otherwise keeps an empty User. The location is parsed
 * again on every getLocation call, and equals relies on it, so two pins compare through their
 * current positions rounded to three decimals plus id, category, photo URLs, nickname and
 * friendship status.
 */
package com.dorbetor.megafleet.java.models;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents models in User type
 */
public class UserPin implements Pin {
    private static final String TAG = "MegaFleet - " + UserPin.class.getName();

    private User user_;
    private PinCategory category_;

    public UserPin(String id, JSONObject positionJson, String nickName, String photoThumbUrl, String photoUrl, User.FriendshipStatus friendshipStatus, String email) {
        // The empty User stays when the id is empty or the position JSON is null; id itself must
        // not be null, since isEmpty is called on it.
        user_ = new User();
        if (!id.isEmpty() && positionJson != null) {
            user_ = new User(id, nickName, email, photoUrl, photoThumbUrl, friendshipStatus, positionJson, true, false);
        }
        category_ = PinCategory.USER;
    }

    @Override
    public String getId() {
        return user_.getIdOnServer();
    }

    @Override
    public LatLng getLocation() {
        LatLng location = null;

        JSONObject positionJson = user_.getPositionJson();
        // isNull is true both for a missing key and for a JSON null, so both coordinates must be
        // present to attempt parsing.
        if (!positionJson.isNull("Latitude") && !positionJson.isNull("Longitude")) {

            try {
                Double lat = positionJson.getDouble("Latitude");
                Double lng = positionJson.getDouble("Longitude");
                location = new LatLng(lat, lng);
            } catch (JSONException e) {
                // A non-numeric coordinate lands here and the method returns null, the same as a
                // missing one.
                Log.e(TAG, " Wrong JSON Object : " + e.getMessage());
            }
        }
        return location;
    }

    @Override
    public PinCategory getPinCategory() {
        return category_;
    }

    public User getUser() {
        return  user_;
    }

    @Override
    public boolean equals(Object another) {
        boolean result = false;
        // Pins are unequal where either lacks a location, as there are no positions to compare.
        if (another instanceof UserPin && getLocation() != null && ((UserPin) another).getLocation() != null) {
            UserPin anotherUserPin = (UserPin) another;

            boolean equalsIds = anotherUserPin.getId().equals(getId());

            // Rounding to three decimals makes close positions equal, e.g. 51.50749 becomes
            // 51507.49, then 51507, then 51.507.
            double thisUserLocationLatitude = Math.rint(getLocation().latitude * 1000) / 1000;
            double thisUserLocationLongitude = Math.rint(getLocation().longitude * 1000) / 1000;
            double anotherUserLocationLatitude = Math.rint(anotherUserPin.getLocation().latitude * 1000) / 1000;
            double anotherUserLocationLongitude = Math.rint(anotherUserPin.getLocation().longitude * 1000) / 1000;

            boolean equalsLocations = (thisUserLocationLatitude == anotherUserLocationLatitude) &&
                                      (thisUserLocationLongitude == anotherUserLocationLongitude);
            boolean equalsCategory = anotherUserPin.getPinCategory().equals(category_);
            // These comparisons call equals on the other pin's values, so a null photo URL,
            // nickname or status there throws NullPointerException.
            boolean equalsUsersPhotoThumbUrl = anotherUserPin.getUser().getPhotoThumbUrl().equals(user_.getPhotoThumbUrl());
            boolean equalsUsersPhotoUrl = anotherUserPin.getUser().getPhotoUrl().equals(user_.getPhotoUrl());
            boolean equalsUsersName = anotherUserPin.getUser().getNickname().equals(user_.getNickname());
            boolean equalsUsersStatus = anotherUserPin.getUser().getFriendshipStatus().equals(user_.getFriendshipStatus());

            // Every field must match; a single difference, such as a changed nickname, makes the
            // pins unequal.
            result = equalsIds && equalsLocations && equalsCategory && equalsUsersPhotoThumbUrl &&
                     equalsUsersPhotoUrl && equalsUsersName && equalsUsersStatus;
        }

        return result;
    }
}
