package com.dorbetor.megafleet.mfhttp.webapi;

import com.dorbetor.megafleet.mfhttp.MFHttpEntity;
import com.dorbetor.megafleet.mfhttp.MFHttpPost;
import com.dorbetor.megafleet.mfhttp.MFHttpStringEntity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * /api/Users/FacebookSignIn
 * Sign in or sign up with a Facebook access token
 * Parameters:
 * Body - {"AccessToken", "DeviceToken", "Email"}; Email is left out until the user typed one
 * Response - {"SecretToken"}; 418 when Facebook gives no email and none was sent
 * </pre>
 **/
public class FacebookSignInMFHttpRequest extends MFHttpPost {
    private String facebookAccessToken_;
    private String deviceToken_;
    private String email_;

    public FacebookSignInMFHttpRequest(String facebookAccessToken, String deviceToken, String email) {
        facebookAccessToken_ = facebookAccessToken;
        deviceToken_ = deviceToken;
        email_ = email;
    }

    @Override
    public String getUri() {
        return "https://api-host.example/api/Users/FacebookSignIn";
    }

    @Override
    public Map<String, String> getHeaders() {
        // Only the application key is sent. This call is what yields the user's secret token, so
        // none exists yet.
        Map<String, String> headers = new HashMap<>();
        MegaFleetWebApiUtils.addXAuthorizationHeader(headers);
        headers.put("Content-Type", "application/json");
        return headers;
    }

    @Override
    public MFHttpEntity<?> getEntity() {
        try {
            JSONObject signInJson = new JSONObject();
            signInJson.put("AccessToken", facebookAccessToken_);
            signInJson.put("DeviceToken", deviceToken_);
            // With a null email, JSONObject.put removes the key, which is how Email is left out
            // until the user types one. An empty string would still be sent as "Email": "".
            signInJson.put("Email", email_);
            return new MFHttpStringEntity(signInJson.toString());
        } catch (JSONException e) {
            throw new RuntimeException("Wrong formatted json", e);
        }
    }
}
