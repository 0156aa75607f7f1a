/*
 * Keeps the credentials given at construction and builds each part of the POST on demand: a fixed
 * URI, headers and a JSON body made afresh on every getEntity call. Only the app-level
 * authorization header is set; no user token header is added.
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
 * /api/Users/SignIn
 * Sign in by email or nickname and password
 * Parameters:
 * Body - {"EmailOrNickName", "Password"}
 * Response - {"SecretToken"}, read by SecretTokenParser
 * </pre>
 **/
public class SignInMFHttpRequest extends MFHttpPost {
    private String emailOrNickname_;
    private String password_;

    public SignInMFHttpRequest(String emailOrNickname, String password) {
        emailOrNickname_ = emailOrNickname;
        password_ = password;
    }

    @Override
    public String getUri() {
        return "https://api-host.example/api/Users/SignIn";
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
            // org.json drops a key whose value is null, so a null emailOrNickname or password is
            // left out of the body rather than sent as a JSON null.
            signInJson.put("EmailOrNickName", emailOrNickname_);
            signInJson.put("Password", password_);
            return new MFHttpStringEntity(signInJson.toString());
        } catch (JSONException e) {
            throw new RuntimeException("Wrong formatted json", e);
        }
    }
}
