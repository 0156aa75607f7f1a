/*
 * Fetches one chat by id with an authenticated GET. The id is the last path segment and nothing
 * goes in the query string.
 */
package com.dorbetor.megafleet.mfhttp.webapi;

import com.dorbetor.megafleet.mfhttp.MFHttpGet;

import java.util.HashMap;
import java.util.Map;

/**
 * GET request for one chat by id; the reply is read by CreateChatMFHttpRequest.VoiceChatParser.
 */
public class GetChatMFHttpRequest extends MFHttpGet {
    private String megafleetToken_;
    private String chatId_;

    public GetChatMFHttpRequest(String megafleetToken, String chatId) {
        megafleetToken_ = megafleetToken;
        chatId_ = chatId;
    }

    @Override
    public String getUriWithoutParameters() {
        // The chat id is appended unencoded; e.g. "c9" gives .../api/Chat/c9.
        return "https://api.service.example/api/Chat/" + chatId_;
    }

    @Override
    public Map<String, String> getParameters() {
        // No query parameters.
        return null;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        MegaFleetWebApiUtils.addXAuthorizationHeader(headers);
        // Omitted when the token is null or empty.
        MegaFleetWebApiUtils.addUserAuthorizationHeader(headers, megafleetToken_);
        return headers;
    }
}
