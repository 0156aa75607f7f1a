/*
 * Builds an authenticated POST that sends a user's suggestion, made of a subject and a message, to
 * the MegaFleet web API as a JSON body. The constructor stores the token and both texts, which the
 * class never changes afterwards. getUri, getHeaders and getEntity read those fields each time the
 * request is put together.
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
 * /api/Suggestion/Create
 * Send a suggestion to the MegaFleet team
 * Parameters:
 * Body - {"Subject", "Message"}
 * </pre>
 **/
public class CreateSuggestionMFHttpRequest extends MFHttpPost {

    private String megafleetToken_;
    private String subject_;
    private String message_;

    public CreateSuggestionMFHttpRequest(String megafleetToken, String subject, String message) {
        megafleetToken_ = megafleetToken;
        subject_ = subject;
        message_ = message;
    }

    @Override
    public String getUri() {
        return "https://api-host.example/api/Suggestion/Create";
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        MegaFleetWebApiUtils.addXAuthorizationHeader(headers);
        MegaFleetWebApiUtils.addUserAuthorizationHeader(headers, megafleetToken_);
        // The body from getEntity is JSON, so its content type is declared next to the two
        // authorization headers. A null or empty token leaves out only the user header.
        headers.put("Content-Type", "application/json");
        return headers;
    }

    @Override
    public MFHttpEntity<?> getEntity() {
        try {
            JSONObject suggestionJson = new JSONObject();
            // With org.json, putting a null value removes the key, so a null subject or message is
            // left out of the body rather than sent as null; e.g. subject "Bug" with a null
            // message gives {"Subject":"Bug"}.
            suggestionJson.put("Subject", subject_);
            suggestionJson.put("Message", message_);
            return new MFHttpStringEntity(suggestionJson.toString());
        } catch (JSONException e) {
            // JSONException is checked and getEntity declares no checked exceptions, so it is
            // wrapped in an unchecked one.
            throw new RuntimeException("Wrong formatted json", e);
        }
    }
}
