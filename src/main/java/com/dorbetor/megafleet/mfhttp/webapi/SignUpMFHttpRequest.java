/*
 * Keeps the four sign-up values and, on each getEntity call, writes them with a fixed device type
 * code into a new JSON body. The headers carry the app-level authorization and a JSON content
 * type, but no user token.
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
 * /api/Users/SignUp
 * Register a new user
 * Parameters:
 * Body - {"NickName", "Email", "Password", "DeviceToken", "DeviceTypeShortCode"}
 * Response - {"SecretToken"}; 409 names the email or nickname already taken in its reason phrase
 * </pre>
 **/
public class SignUpMFHttpRequest extends MFHttpPost {
    private String nickname_;
    private String email_;
    private String password_;
    private String deviceToken_;

    public SignUpMFHttpRequest(String nickname, String email, String password, String deviceToken) {
        nickname_ = nickname;
        email_ = email;
        password_ = password;
        deviceToken_ = deviceToken;
    }

    @Override
    public String getUri() {
        return "https://api-host.example/api/Users/SignUp";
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
            JSONObject signUpJson = new JSONObject();
            signUpJson.put("NickName", nickname_);
            signUpJson.put("Email", email_);
            signUpJson.put("Password", password_);
            // A null value removes the key in org.json, so a null deviceToken, or any other null
            // field here, is left out of the body.
            signUpJson.put("DeviceToken", deviceToken_);
            // Sent as the fixed string "1" on every request; nothing passed to the constructor
            // changes it.
            signUpJson.put("DeviceTypeShortCode", "1");
            return new MFHttpStringEntity(signUpJson.toString());
        } catch (JSONException e) {
            // Wraps the checked JSONException so getEntity declares none; callers see a
            // RuntimeException instead.
            throw new RuntimeException("Wrong formatted json", e);
        }
    }
}
