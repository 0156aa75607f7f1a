/*
 * Builds a GET to the password-recovery endpoint for one email address, sending only the app-level
 * authorization header and no user token.
 */
package com.dorbetor.megafleet.mfhttp.webapi;

import android.text.TextUtils;

import com.dorbetor.megafleet.mfhttp.MFHttpGet;

import java.util.HashMap;
import java.util.Map;

public class GetRecoverLinkMFHttpRequest extends MFHttpGet {
    private String email_;

    public GetRecoverLinkMFHttpRequest(final String email) {
        email_ = email;
    }

    @Override
    public String getUriWithoutParameters() {
        return "https://fleet-api.example/api/Users/RecoverPassword";
    }

    @Override
    public Map<String, String> getParameters() {
        // A null or empty email yields null parameters instead of an empty map, so the request
        // carries no email at all.
        Map<String, String> parameters = null;
        if(!TextUtils.isEmpty(email_)) {
            parameters = new HashMap<>();
            parameters.put("email", email_);
        }
        return parameters;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        MegaFleetWebApiUtils.addXAuthorizationHeader(headers);
        return headers;
    }
}
