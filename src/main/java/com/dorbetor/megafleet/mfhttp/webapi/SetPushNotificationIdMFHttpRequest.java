package com.dorbetor.megafleet.mfhttp.webapi;

import com.dorbetor.megafleet.mfhttp.MFHttpEntity;
import com.dorbetor.megafleet.mfhttp.MFHttpPut;
import com.dorbetor.megafleet.mfhttp.MFHttpStringEntity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * <pre>
 * /api/Users/PushNotificationId
 * Set the GCM registration id that push notifications for the user are sent to
 * Parameters:
 * Body - GCM registration id as a json string
 * </pre>
 **/
public class SetPushNotificationIdMFHttpRequest extends MFHttpPut {
    private String megafleetToken_;
    private String pushNotificationId_;

    public SetPushNotificationIdMFHttpRequest(String megafleetToken, String pushNotificationId) {
        megafleetToken_ = megafleetToken;
        pushNotificationId_ = pushNotificationId;
    }

    @Override
    public MFHttpEntity<?> getEntity() {
        // The body is a JSON string literal, not an object: abc is sent as "abc", with the quotes
        // and any escapes added by quote.
        return new MFHttpStringEntity(JSONObject.quote(pushNotificationId_));
    }

    @Override
    public String getUri() {
        return "https://api-host.example/api/Users/PushNotificationId";
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        MegaFleetWebApiUtils.addXAuthorizationHeader(headers);
        MegaFleetWebApiUtils.addUserAuthorizationHeader(headers, megafleetToken_);
        // Must stay JSON to match the quoted body.
        headers.put("Content-Type", "application/json");
        return headers;
    }
}
