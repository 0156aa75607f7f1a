/*
 * Builds an authenticated POST that deletes several messages at once by sending their ids as a
 * JSON array body. The list is kept by reference, so changes made to it after construction show up
 * in the body when getEntity runs.
 */
package com.dorbetor.megafleet.mfhttp.webapi;

import com.dorbetor.megafleet.mfhttp.MFHttpEntity;
import com.dorbetor.megafleet.mfhttp.MFHttpPost;
import com.dorbetor.megafleet.mfhttp.MFHttpStringEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * <pre>
 * /api/Message/Delete
 * Delete messages
 * Parameters:
 * Body - Array of message ids
 * </pre>
 **/
public class DeleteMessageRequest extends MFHttpPost {

    private String megafleetToken_;
    private List<String> messagesIds_;

    public DeleteMessageRequest(String megafleetToken, List<String> messagesIds) {
        megafleetToken_ = megafleetToken;
        messagesIds_ = messagesIds;
    }

    @Override
    public String getUri() {
        return "https://api-host.example/api/Message/Delete";
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        MegaFleetWebApiUtils.addXAuthorizationHeader(headers);
        MegaFleetWebApiUtils.addUserAuthorizationHeader(headers, megafleetToken_);
        // Declared because the body is a bare JSON array.
        headers.put("Content-Type", "application/json");
        return headers;
    }

    @Override
    public MFHttpEntity<?> getEntity() {
        // Each id becomes a JSON string element; e.g. ids "a" and "b" produce ["a","b"], and an
        // empty list produces [].
        return new MFHttpStringEntity(new JSONArray(messagesIds_).toString());
    }
}
