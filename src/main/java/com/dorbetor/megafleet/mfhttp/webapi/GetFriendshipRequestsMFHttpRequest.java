/*
 * Fetches the friendship requests involving the signed-in user with an authenticated GET to a
 * fixed URI. Nothing but the token passed to the constructor varies between calls.
 */
package com.dorbetor.megafleet.mfhttp.webapi;

import com.dorbetor.megafleet.mfhttp.MFHttpGet;

import java.util.HashMap;
import java.util.Map;

/**
 * GET request for the friendship requests sent to and by the user; the reply is read by UsersListParser.
 */
public class GetFriendshipRequestsMFHttpRequest extends MFHttpGet {
    private String megafleetToken_;

    public GetFriendshipRequestsMFHttpRequest(String megafleetToken) {
        megafleetToken_ = megafleetToken;
    }

    @Override
    public String getUriWithoutParameters() {
        return "https://fleet-api.example/api/Friendship/Requests";
    }

    @Override
    public Map<String, String> getParameters() {
        // Null: this request sends no query parameters.
        return null;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        MegaFleetWebApiUtils.addXAuthorizationHeader(headers);
        // Added only for a non-empty token.
        MegaFleetWebApiUtils.addUserAuthorizationHeader(headers, megafleetToken_);
        return headers;
    }
}
