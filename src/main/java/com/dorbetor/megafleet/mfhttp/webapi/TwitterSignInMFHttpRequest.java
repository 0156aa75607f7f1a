/*
 * Builds the POST that signs in with a Twitter access token pair; it carries no user token. The
 * constructor keeps the tokens, email and device token, and each getEntity call writes them into a
 * fresh JSON body. That body is sent with the app-level authorization header and a JSON content
 * type.
 */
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
 * /api/Users/TwitterSignIn
 * Sign in or sign up with a Twitter access token
 * Parameters:
 * Body - {"AccessToken", "AccessTokenSecret", "Email", "DeviceToken"}; Email is left out until the
 * user typed one
 * Response - {"SecretToken"}; 403 when an email is needed
 * </pre>
 **/
public class TwitterSignInMFHttpRequest extends MFHttpPost {
    private String accessTokenSecret_;
    private String accessToken_;
    private String email_;
    private String deviceToken_;

    /**
     * The secret comes first among the arguments, before the access token, which is the reverse of
     * the order the body lists them in.
     */
    public TwitterSignInMFHttpRequest(String accessTokenSecret, String accessToken, String email, String deviceToken) {
        accessTokenSecret_ = accessTokenSecret;
        accessToken_ = accessToken;
        email_ = email;
        deviceToken_ = deviceToken;
    }

    @Override
    public String getUri() {
        return "https://api-host.example/api/Users/TwitterSignIn";
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        MegaFleetWebApiUtils.addXAuthorizationHeader(headers);
        headers.put("Content-Type", "application/json");
        return headers;
    }

    @Override
    public MFHttpEntity<?> getEntity() {
        try {
            JSONObject signInJson = new JSONObject();
            signInJson.put("AccessToken", accessToken_);
            signInJson.put("AccessTokenSecret", accessTokenSecret_);
            // A null email removes the key in org.json, which is how Email stays out of the body
            // until the user has typed one.
            signInJson.put("Email", email_);
            signInJson.put("DeviceToken", deviceToken_);
            return new MFHttpStringEntity(signInJson.toString());
        } catch (JSONException e) {
            throw new RuntimeException("Wrong formatted json", e);
        }
    }
}
