/*
 * Builds the PUT request that changes the account password, sending the new password as a bare
 * JSON string body. The constructor takes the password before the token, which is the reverse of
 * the other requests in this package.
 */
package com.dorbetor.megafleet.mfhttp.webapi;

import com.dorbetor.megafleet.mfhttp.MFHttpEntity;
import com.dorbetor.megafleet.mfhttp.MFHttpPut;
import com.dorbetor.megafleet.mfhttp.MFHttpStringEntity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * <pre>
 * /api/Users/Password
 * Change Password at users account
 * Parameters:
 * Body - New password as a json string
 * </pre>
 **/
public class ChangePasswordMFHttpRequest extends MFHttpPut {
    private String password_;
    private String megafleetToken_;

    public ChangePasswordMFHttpRequest(String password, String megafleetToken) {
        password_ = password;
        megafleetToken_ = megafleetToken;
    }

    @Override
    public MFHttpEntity<?> getEntity() {
        // JSONObject.quote wraps the text in double quotes and escapes special characters. For
        // example, ab"c becomes "ab\"c", which is a valid JSON string document rather than an
        // object.
        return new MFHttpStringEntity(JSONObject.quote(password_));
    }

    @Override
    public String getUri() {
        return "https://api-host.example/api/Users/Password";
    }

    @Override
    public Map<String, String> getHeaders() {

        Map<String, String> headers = new HashMap<>();
        MegaFleetWebApiUtils.addXAuthorizationHeader(headers);
        MegaFleetWebApiUtils.addUserAuthorizationHeader(headers, megafleetToken_);
        headers.put("Content-Type", "application/json");

        return headers;
    }
}
