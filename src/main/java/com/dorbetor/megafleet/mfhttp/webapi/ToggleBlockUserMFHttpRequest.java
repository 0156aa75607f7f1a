/*
 * Builds an authenticated POST that toggles the block state of one user, and parses the server's
 * bare boolean reply. The request has no body: the user id goes into the path, and both the
 * app-level and the user's token headers are set. The nested parser turns the reply into the
 * user's new blocked state.
 */
package com.dorbetor.megafleet.mfhttp.webapi;

import android.util.Log;

import com.dorbetor.megafleet.mfhttp.MFHttpEntity;
import com.dorbetor.megafleet.mfhttp.MFHttpPost;
import com.dorbetor.megafleet.mfhttp.MFHttpRequestResultParser;
import com.dorbetor.megafleet.mfhttp.MFHttpStringEntity;
import com.dorbetor.megafleet.mfhttp.ResponseJSONFormatException;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.CheckForNull;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * <pre>
 * /api/Friendship/ToggleBlock/{userId}
 * Block a user, or unblock a blocked one
 * Parameters:
 * {userId} - id of the user
 * Response - true or false: whether the user is blocked now
 * </pre>
 **/
public class ToggleBlockUserMFHttpRequest extends MFHttpPost {

    private String megafleetToken_;
    private String userId_;

    public ToggleBlockUserMFHttpRequest(String megafleetToken, String userId) {
        megafleetToken_ = megafleetToken;
        userId_ = userId;
    }

    @Override
    public String getUri() {
        // userId_ is appended unchanged, so it must already be usable as a path segment.
        return "https://api-host.example/api/Friendship/ToggleBlock/" + userId_;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        MegaFleetWebApiUtils.addXAuthorizationHeader(headers);
        MegaFleetWebApiUtils.addUserAuthorizationHeader(headers, megafleetToken_);
        return headers;
    }

    @Override
    public MFHttpEntity<?> getEntity() {
        return null;
    }

    public static class ToggleBlockUserParser extends MFHttpRequestResultParser<Boolean> {
        private static final String TAG = "MegaFleet - " + ToggleBlockUserParser.class.getName();

        @CheckForNull
        @Override
        protected Boolean parse(MFHttpEntity<?> entity) throws ResponseJSONFormatException {
            String content = ((MFHttpStringEntity) entity).getContent();
            try {
                // nextValue reads a single JSON value, so a bare true becomes Boolean.TRUE, a
                // quoted "true" becomes a String, and an empty body throws JSONException.
                Object isBlocked = new JSONTokener(content).nextValue();
                if (!(isBlocked instanceof Boolean)) {
                    // Numbers, strings and JSON null all land here, so every reply that is not a
                    // boolean ends as ResponseJSONFormatException through the catch below.
                    throw new JSONException("Value " + isBlocked + " is not a boolean");
                }
                return (Boolean) isBlocked;
            } catch (JSONException e) {
                Log.e(TAG, "Wrong formatted JSON in server response: " + e.getMessage());
                throw new ResponseJSONFormatException(e.getMessage());
            }
        }
    }
}
