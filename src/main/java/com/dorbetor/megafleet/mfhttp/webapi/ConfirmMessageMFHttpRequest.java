/*
 * Builds the PUT request that confirms receipt of one message, with the message id as the last
 * segment of the Message/Confirm path. There is no entity, and the headers carry only
 * authorization.
 */
package com.dorbetor.megafleet.mfhttp.webapi;

import com.dorbetor.megafleet.mfhttp.MFHttpEntity;
import com.dorbetor.megafleet.mfhttp.MFHttpPut;

import java.util.HashMap;
import java.util.Map;

/**
 * <pre>
 * /api/Message/Confirm/{messageId}
 * Confirm has been received message
 * Parameters:
 * {messageId}: {Guid} - Message Id.
 * </pre>
 **/
public class ConfirmMessageMFHttpRequest extends MFHttpPut {

    private String megafleetToken_;
    private String messageId_;

    public ConfirmMessageMFHttpRequest(String megafleetToken, String messageId){
        megafleetToken_ = megafleetToken;
        messageId_ = messageId;
    }

    @Override
    public MFHttpEntity<?> getEntity() {
        // Returns null; the id in the path is the whole payload.
        return null;
    }

    @Override
    public String getUri() {
        // The id is appended as given, so it must already be path-safe, such as a GUID string.
        return "https://api-host.example/api/Message/Confirm/" + messageId_;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        MegaFleetWebApiUtils.addXAuthorizationHeader(headers);
        MegaFleetWebApiUtils.addUserAuthorizationHeader(headers, megafleetToken_);

        return headers;
    }
}
