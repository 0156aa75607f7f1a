/*
 * Builds an authenticated POST that asks the server to invite people by email, sending the
 * addresses as a JSON array body. The list is held by reference and read only when getEntity runs.
 */
package com.dorbetor.megafleet.mfhttp.webapi;

import com.dorbetor.megafleet.mfhttp.MFHttpEntity;
import com.dorbetor.megafleet.mfhttp.MFHttpPost;
import com.dorbetor.megafleet.mfhttp.MFHttpStringEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * <pre>
 * /api/Users/Invite
 * Invite people to MegaFleet by email
 * Parameters:
 * Body - Array of emails
 * </pre>
 **/
public class InviteUsersMFHttpRequest extends MFHttpPost {

    private String megafleetToken_;
    private List<String> emails_;

    public InviteUsersMFHttpRequest(String megafleetToken, List<String> emails) {
        megafleetToken_ = megafleetToken;
        emails_ = emails;
    }

    @Override
    public String getUri() {
        return "https://api-host.example/api/Users/Invite";
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        MegaFleetWebApiUtils.addXAuthorizationHeader(headers);
        MegaFleetWebApiUtils.addUserAuthorizationHeader(headers, megafleetToken_);
        // The body is a bare JSON array, so JSON is declared.
        headers.put("Content-Type", "application/json");
        return headers;
    }

    @Override
    public MFHttpEntity<?> getEntity() {
        // Each address becomes a string element; e.g. two addresses give a two-element array, and
        // an empty list gives [].
        return new MFHttpStringEntity(new JSONArray(emails_).toString());
    }
}
