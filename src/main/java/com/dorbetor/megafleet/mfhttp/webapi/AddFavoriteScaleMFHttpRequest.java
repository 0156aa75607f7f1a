/*
 * Builds the POST request that adds a scale to the user's favorites, with the scale id as the last
 * segment of the Favorite/Add path. The token-bearing headers declare JSON content, and the entity
 * is an empty JSON object.
 */
package com.dorbetor.megafleet.mfhttp.webapi;

import com.dorbetor.megafleet.mfhttp.MFHttpEntity;
import com.dorbetor.megafleet.mfhttp.MFHttpPost;
import com.dorbetor.megafleet.mfhttp.MFHttpStringEntity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AddFavoriteScaleMFHttpRequest extends MFHttpPost {
    private String megafleetToken_;
    private String scaleId_;

    public AddFavoriteScaleMFHttpRequest(String megafleetToken, String scaleId){
        megafleetToken_ = megafleetToken;
        scaleId_ = scaleId;
    }

    @Override
    public String getUri() {
        return "https://api-host.example/api/Favorite/Add/" + scaleId_;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        MegaFleetWebApiUtils.addXAuthorizationHeader(headers);
        MegaFleetWebApiUtils.addUserAuthorizationHeader(headers, megafleetToken_);
        headers.put("Content-Type", "application/json");
        return headers;
    }

    @Override
    public MFHttpEntity<?> getEntity() {
        // A JSONObject with no keys serializes to {}, so every call yields that two-character
        // body. The scale id travels only in the URI.
        JSONObject favoriteScale = new JSONObject();
        return new MFHttpStringEntity(favoriteScale.toString());
    }
}
