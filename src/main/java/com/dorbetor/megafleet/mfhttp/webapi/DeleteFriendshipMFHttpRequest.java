/*
 * Builds an authenticated DELETE that removes a friend, named by the user id at the end of the
 * URI. Only the URI and the authorization headers are defined, so the constructor's two values are
 * the request's only inputs.
 */
package com.dorbetor.megafleet.mfhttp.webapi;

import com.dorbetor.megafleet.mfhttp.MFHttpDelete;

import java.util.HashMap;
import java.util.Map;

/**
 * <pre>
 * /api/Friendship/Delete/{userId}
 * Remove a user from the friends
 * Parameters:
 * {userId} - id of the friend
 * </pre>
 **/
public class DeleteFriendshipMFHttpRequest extends MFHttpDelete {

    private String megafleetToken_;
    private String userId_;

    public DeleteFriendshipMFHttpRequest(String megafleetToken, String userId) {
        megafleetToken_ = megafleetToken;
        userId_ = userId;
    }

    @Override
    public String getUri() {
        // The id is appended unencoded; e.g. "u5" gives .../Friendship/Delete/u5.
        return "https://api-host.example/api/Friendship/Delete/" + userId_;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        MegaFleetWebApiUtils.addXAuthorizationHeader(headers);
        // Skipped when the token is null or empty.
        MegaFleetWebApiUtils.addUserAuthorizationHeader(headers, megafleetToken_);
        return headers;
    }
}
