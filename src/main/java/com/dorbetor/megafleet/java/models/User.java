/*
 * A user record whose constructor and photo setters turn null strings into empty ones, so those
 * getters never return null. A missing friendship status becomes Unknown. The position JSON is the
 * one field stored as passed. FriendshipStatus gives each constant a fixed integer id and maps an
 * id back to its constant.
 */
package com.dorbetor.megafleet.java.models;

import org.json.JSONObject;

import java.util.EnumSet;

/**
 * A MegaFleet user as the server and the users table give it. Null strings read as "" and a null
 * status as Unknown; a null position means the user's location is not known.
 */
public class User {
    /**
     * Ids are stored in users.friendship_status: Unknown is 0 (what a NULL column reads as) and
     * requests sort Invited before WaitingForAcceptance.
     */
    public enum FriendshipStatus {
        Unknown(0),
        Friend(1),
        Invited(2),
        WaitingForAcceptance(3);

        private int id_;

        FriendshipStatus(int id) {
            id_ = id;
        }

        public int getId() {
            return id_;
        }

        /**
         * Searches the four constants in turn. Any id outside 0..3, for example 7, throws
         * IllegalArgumentException instead of returning null.
         */
        public static FriendshipStatus getFriendshipStatusById(int id) {
            for (FriendshipStatus item : EnumSet.allOf(FriendshipStatus.class)) {
                if (item.getId() == id) {
                    return item;
                }
            }
            throw new IllegalArgumentException("id: unknown FriendshipStatus id!");
        }
    }

    private String idOnServer_;
    private String nickname_;
    private String email_;
    private String photoUrl_;
    private String photoThumbUrl_;
    private FriendshipStatus friendshipStatus_;
    private JSONObject positionJson_;
    private boolean isOnline_;
    private boolean isBlocked_;

    public User() {
        // An empty user: every string is empty, the status is Unknown, and the position is an
        // empty but non-null JSON object.
        this("", "", "", "", "", FriendshipStatus.Unknown, new JSONObject(), false, false);
    }

    public User(String idOnServer, String nickname, String email, String photoUrl, String photoThumbUrl, FriendshipStatus friendshipStatus, JSONObject positionJson, boolean isOnline, boolean isBlocked) {
        idOnServer_ = notNull(idOnServer);
        nickname_ = notNull(nickname);
        email_ = notNull(email);
        photoUrl_ = notNull(photoUrl);
        photoThumbUrl_ = notNull(photoThumbUrl);
        friendshipStatus_ = friendshipStatus == null ? FriendshipStatus.Unknown : friendshipStatus;
        // Kept as passed, null included; there is no default here.
        positionJson_ = positionJson;
        isOnline_ = isOnline;
        isBlocked_ = isBlocked;
    }

    /**
     * Applied to every string field on construction and on each photo setter.
     */
    private static String notNull(String value) {
        return value == null ? "" : value;
    }

    public String getIdOnServer() {
        return idOnServer_;
    }

    public String getNickname() {
        return nickname_;
    }

    public String getEmail() {
        return email_;
    }

    public String getPhotoUrl() {
        return photoUrl_;
    }

    /**
     * Passes through notNull, so clearing the photo with null stores an empty string.
     */
    public void setPhotoUrl(String photoUrl) {
        photoUrl_ = notNull(photoUrl);
    }

    public String getPhotoThumbUrl() {
        return photoThumbUrl_;
    }

    public void setPhotoThumbUrl(String photoThumbUrl) {
        photoThumbUrl_ = notNull(photoThumbUrl);
    }

    public FriendshipStatus getFriendshipStatus() {
        return friendshipStatus_;
    }

    public JSONObject getPositionJson() {
        return positionJson_;
    }

    public boolean isOnline() {
        return isOnline_;
    }

    public boolean isBlocked() {
        return isBlocked_;
    }
}
