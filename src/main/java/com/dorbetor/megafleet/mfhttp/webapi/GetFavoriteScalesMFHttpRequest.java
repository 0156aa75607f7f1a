/*
 * Fetches the user's favorite scales with an authenticated GET and parses the reply into EventPin
 * objects. Parsing is delegated to GetScalesMFHttpRequest.ScalesListParser, so favorites and the
 * general scale list follow the same rules. This class only narrows the resulting pins to
 * EventPin.
 */
package com.dorbetor.megafleet.mfhttp.webapi;

import com.dorbetor.megafleet.java.models.EventPin;
import com.dorbetor.megafleet.java.models.Pin;
import com.dorbetor.megafleet.mfhttp.MFHttpEntity;
import com.dorbetor.megafleet.mfhttp.MFHttpGet;
import com.dorbetor.megafleet.mfhttp.MFHttpRequestResultParser;
import com.dorbetor.megafleet.mfhttp.ResponseJSONFormatException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.CheckForNull;

/**
 * GET request for the user's favorite scales.
 */
public class GetFavoriteScalesMFHttpRequest extends MFHttpGet {
    private String megafleetToken_;

    public GetFavoriteScalesMFHttpRequest(String megafleetToken) {
        megafleetToken_ = megafleetToken;
    }

    @Override
    public String getUriWithoutParameters() {
        return "https://fleet-api.example/api/Favorite/List";
    }

    @Override
    public Map<String, String> getParameters() {
        // No query parameters.
        return null;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        MegaFleetWebApiUtils.addXAuthorizationHeader(headers);
        MegaFleetWebApiUtils.addUserAuthorizationHeader(headers, megafleetToken_);
        return headers;
    }

    /**
     * The reply is a bare JSON array of pins, read with the same rules as the scales list.
     */
    public static class FavoriteScalesParser extends MFHttpRequestResultParser<List<EventPin>> {

        @CheckForNull
        @Override
        protected List<EventPin> parse(MFHttpEntity<?> entity) throws ResponseJSONFormatException {
            List<EventPin> favoriteScales = new ArrayList<>();
            // A new ScalesListParser is made for each call and given the same entity; any
            // ResponseJSONFormatException it throws passes through unchanged. Its result is copied
            // into a fresh list because a List<Pin> cannot be returned as a List<EventPin>.
            for (Pin pin : new GetScalesMFHttpRequest.ScalesListParser().parse(entity)) {
                // Every returned pin must be an EventPin; any other kind makes this cast throw
                // ClassCastException, which is not wrapped.
                favoriteScales.add((EventPin) pin);
            }
            return favoriteScales;
        }
    }
}
