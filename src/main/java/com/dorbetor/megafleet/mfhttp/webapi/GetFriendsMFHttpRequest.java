/*
 * Lists the signed-in user's friends with an authenticated GET, optionally narrowed by a keyword
 * sent as a query parameter. The one-argument constructor passes a null keyword, which means no
 * filtering.
 */
package com.dorbetor.megafleet.mfhttp.webapi;

import com.dorbetor.megafleet.mfhttp.MFHttpGet;

import java.util.HashMap;
import java.util.Map;

/**
 * GET request for the user's friends, all of them or those matching a keyword; the reply is read
 * by UsersListParser.
 */
public class GetFriendsMFHttpRequest extends MFHttpGet {
    private String megafleetToken_;
    private String keyword_;

    public GetFriendsMFHttpRequest(String megafleetToken) {
        this(megafleetToken, null);
    }

    public GetFriendsMFHttpRequest(String megafleetToken, String keyword) {
        megafleetToken_ = megafleetToken;
        keyword_ = keyword;
    }

    @Override
    public String getUriWithoutParameters() {
        return "https://fleet-api.example/api/Friendship/Friends";
    }

    @Override
    public Map<String, String> getParameters() {
        // Starts as null so that, without a keyword, no parameter map is returned at all. An empty
        // keyword is still non-null and is sent with an empty value; e.g. "ann" gives
        // {keyword=ann}.
        Map<String, String> parameters = null;
        if (keyword_ != null) {
            parameters = new HashMap<>();
            parameters.put("keyword", keyword_);
        }
        return parameters;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        MegaFleetWebApiUtils.addXAuthorizationHeader(headers);
        MegaFleetWebApiUtils.addUserAuthorizationHeader(headers, megafleetToken_);
        return headers;
    }
}
