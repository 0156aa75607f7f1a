/*
 * Builds the POST request that accepts a friendship with the user whose id ends the
 * Friendship/Accept path. The caller's token goes into the headers, and the request has no entity.
 */
package com.dorbetor.megafleet.mfhttp.webapi;

import com.dorbetor.megafleet.mfhttp.MFHttpEntity;
import com.dorbetor.megafleet.mfhttp.MFHttpPost;

import java.util.HashMap;
import java.util.Map;

public class AcceptFriendshipMFHttpRequest extends MFHttpPost {

    private String megafleetToken_;
    private String userId_;

    public AcceptFriendshipMFHttpRequest(String megafleetToken, String userId) {
        megafleetToken_ = megafleetToken;
        userId_ = userId;
    }

    @Override
    public String getUri() {
        // The user id is concatenated as the final path segment exactly as given, so a null id
        // would produce the literal text null in the URI.
        return "https://api-host.example/api/Friendship/Accept/" + userId_;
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
        // Returns null, so the only data this request carries is the user id in the URI.
        return null;
    }
}
