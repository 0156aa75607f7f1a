/*
 * Builds an authenticated POST that declines a friendship request; the sender is named only by the
 * user id at the end of the URI. No body is supplied, and the headers carry the application key
 * plus the user's token when one is present.
 */
package com.dorbetor.megafleet.mfhttp.webapi;

import com.dorbetor.megafleet.mfhttp.MFHttpEntity;
import com.dorbetor.megafleet.mfhttp.MFHttpPost;

import java.util.HashMap;
import java.util.Map;

/**
 * <pre>
 * /api/Friendship/Decline/{userId}
 * Decline the friendship request a user has sent
 * Parameters:
 * {userId} - id of the user who sent the request
 * </pre>
 **/
public class DeclineFriendshipMFHttpRequest extends MFHttpPost {

    private String megafleetToken_;
    private String userId_;

    public DeclineFriendshipMFHttpRequest(String megafleetToken, String userId) {
        megafleetToken_ = megafleetToken;
        userId_ = userId;
    }

    @Override
    public String getUri() {
        // The id is appended as is, so it must already be valid as a path segment; e.g. "u17"
        // yields .../Friendship/Decline/u17.
        return "https://api-host.example/api/Friendship/Decline/" + userId_;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        MegaFleetWebApiUtils.addXAuthorizationHeader(headers);
        MegaFleetWebApiUtils.addUserAuthorizationHeader(headers, megafleetToken_);
        return headers;
    }

    @Override
    public MFHttpEntity<?> getEntity() {
        // Null entity: the id travels in the URI, not in a body.
        return null;
    }
}
