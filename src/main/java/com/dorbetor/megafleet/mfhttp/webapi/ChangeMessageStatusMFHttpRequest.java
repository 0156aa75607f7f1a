/*
 * Builds the PUT request that marks one message as read, with the message id as the messageId
 * query value. There is no entity, and the headers carry only the authorization entries.
 */
package com.dorbetor.megafleet.mfhttp.webapi;

import com.dorbetor.megafleet.mfhttp.MFHttpEntity;
import com.dorbetor.megafleet.mfhttp.MFHttpPut;

import java.util.HashMap;
import java.util.Map;

/**
 * <pre>
 * /api/Message/MarkRead
 * Parameters:
 * messageId {Guid} - Message Id of message in string format.
 * </pre>
 **/
public class ChangeMessageStatusMFHttpRequest extends MFHttpPut {

    private String megafleetToken_;
    private String messageId;

    public ChangeMessageStatusMFHttpRequest(String megafleetToken, String messageId) {
        megafleetToken_ = megafleetToken;
        this.messageId = messageId;
    }

    @Override
    public MFHttpEntity<?> getEntity() {
        // Returns null; the message id in the URI is the whole payload.
        return null;
    }

    @Override
    public String getUri() {
        // The id is concatenated without encoding, so it must already be a query-safe string such
        // as a GUID.
        return "https://api-host.example/api/Message/MarkRead?messageId=" + messageId;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        MegaFleetWebApiUtils.addXAuthorizationHeader(headers);
        MegaFleetWebApiUtils.addUserAuthorizationHeader(headers, megafleetToken_);

        return headers;
    }
}
