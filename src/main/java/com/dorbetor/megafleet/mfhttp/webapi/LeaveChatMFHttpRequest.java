/*
 * Builds an authenticated POST that removes the signed-in user from a chat. The chat is named by
 * the id at the end of the URI, and no body is sent.
 */
package com.dorbetor.megafleet.mfhttp.webapi;

import com.dorbetor.megafleet.mfhttp.MFHttpEntity;
import com.dorbetor.megafleet.mfhttp.MFHttpPost;

import java.util.HashMap;
import java.util.Map;

/**
 * <pre>
 * /api/Chat/Leave/{chatId}
 * Leave a chat
 * Parameters:
 * {chatId} - chat id
 * </pre>
 **/
public class LeaveChatMFHttpRequest extends MFHttpPost {

    private String megafleetToken_;
    private String chatId_;

    public LeaveChatMFHttpRequest(String megafleetToken, String chatId) {
        megafleetToken_ = megafleetToken;
        chatId_ = chatId;
    }

    @Override
    public String getUri() {
        // The chat id is appended unencoded; e.g. "c9" gives .../Chat/Leave/c9.
        return "https://api-host.example/api/Chat/Leave/" + chatId_;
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
        // Null entity: the chat id in the URI is the only request data besides the headers.
        return null;
    }
}
