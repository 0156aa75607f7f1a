/*
 * Fetches one user by id with an authenticated GET. The id is the last path segment, and the
 * caller's token goes in the headers.
 */
package com.dorbetor.megafleet.mfhttp.webapi;

import com.dorbetor.megafleet.mfhttp.MFHttpGet;

import java.util.HashMap;
import java.util.Map;

/**
 * GET request for one user by id; the reply is read by UserParser.
 */
public class GetUserByIdMFHttpRequest extends MFHttpGet {
    private String megafleetToken_;
    private String userId_;

    public GetUserByIdMFHttpRequest(String megafleetToken, String userId) {
        megafleetToken_ = megafleetToken;
        userId_ = userId;
    }

    @Override
    public String getUriWithoutParameters() {
        // The id is concatenated as is, so it must already be path-safe; e.g. "u3" gives
        // .../api/Users/u3.
        return "https://api.service.example/api/Users/" + userId_;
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
        MegaFleetWebApiUtils.addUserAuthorizationHeader(headers, megafleetToken_);
        return headers;
    }
}
