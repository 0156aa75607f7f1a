/*
 * Turns a response body into the user's secret token: the body is parsed as a JSON object and its
 * SecretToken field is returned, or null when that field is missing, JSON null or empty. A body
 * that is not a JSON object is logged and rethrown as ResponseJSONFormatException.
 */
package com.dorbetor.megafleet.mfhttp.webapi;

import android.util.Log;

import com.dorbetor.megafleet.mfhttp.MFHttpEntity;
import com.dorbetor.megafleet.mfhttp.MFHttpRequestResultParser;
import com.dorbetor.megafleet.mfhttp.MFHttpStringEntity;
import com.dorbetor.megafleet.mfhttp.ResponseJSONFormatException;

import javax.annotation.CheckForNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the user's secret token from a sign-in or sign-up response: {"SecretToken":"..."}.
 * Returns null when the response holds no token.
 */
public class SecretTokenParser extends MFHttpRequestResultParser<String> {
    private static final String TAG = "MegaFleet - " + SecretTokenParser.class.getName();

    @CheckForNull
    @Override
    protected String parse(MFHttpEntity<?> entity) throws ResponseJSONFormatException {
        // The cast requires the entity to be an MFHttpStringEntity; any other kind of entity fails
        // with ClassCastException before any parsing.
        String content = ((MFHttpStringEntity) entity).getContent();
        try {
            JSONObject secretTokenJson = new JSONObject(content);
            String secretToken = secretTokenJson.isNull("SecretToken") ? "" : secretTokenJson.optString("SecretToken");
            return secretToken.isEmpty() ? null : secretToken;
        } catch (JSONException e) {
            Log.e(TAG, "Wrong formatted JSON in server response: " + e.getMessage());
            throw new ResponseJSONFormatException(e.getMessage());
        }
    }
}
