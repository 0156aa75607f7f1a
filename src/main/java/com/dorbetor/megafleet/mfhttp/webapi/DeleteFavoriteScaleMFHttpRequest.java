/*
 * Builds an authenticated DELETE that removes one scale from the user's favorites; the scale id at
 * the end of the URI identifies it. No body is defined here, so the id and the two authorization
 * headers make up the whole request.
 */
package com.dorbetor.megafleet.mfhttp.webapi;

import com.dorbetor.megafleet.mfhttp.MFHttpDelete;

import java.util.HashMap;
import java.util.Map;

/**
 * <pre>
 * /api/Favorite/Delete/{scaleId}
 * Remove a scale from the favorites
 * Parameters:
 * {scaleId} - id of the scale pin
 * </pre>
 **/
public class DeleteFavoriteScaleMFHttpRequest extends MFHttpDelete {

    private String megafleetToken_;
    private String scaleId_;

    public DeleteFavoriteScaleMFHttpRequest(String megafleetToken, String scaleId) {
        megafleetToken_ = megafleetToken;
        scaleId_ = scaleId;
    }

    @Override
    public String getUri() {
        // The scale id is concatenated without encoding; e.g. "42" gives .../Favorite/Delete/42.
        return "https://api-host.example/api/Favorite/Delete/" + scaleId_;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        MegaFleetWebApiUtils.addXAuthorizationHeader(headers);
        // Added after the application key; a null or empty token means this header is simply
        // absent.
        MegaFleetWebApiUtils.addUserAuthorizationHeader(headers, megafleetToken_);
        return headers;
    }
}
