/*
 * Builds an authenticated PUT that reports a position. It keeps a reference to the Location passed
 * in and reads it only when getEntity runs, so later changes to that object show up in the body.
 * The body carries latitude, longitude, speed and bearing as JSON numbers.
 */
package com.dorbetor.megafleet.mfhttp.webapi;

import android.location.Location;

import com.dorbetor.megafleet.mfhttp.MFHttpEntity;
import com.dorbetor.megafleet.mfhttp.MFHttpPut;
import com.dorbetor.megafleet.mfhttp.MFHttpStringEntity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * /api/Users/Position
 * Report the user's current position
 * Parameters:
 * Body - {"Latitude", "Longitude", "Speed" (m/s), "Azimuth" (bearing in degrees)}
 * </pre>
 **/
public class UpdateUserPositionMFHttpRequest extends MFHttpPut {
    private String megafleetToken_;
    private Location location_;

    public UpdateUserPositionMFHttpRequest(String megafleetToken, Location location) {
        megafleetToken_ = megafleetToken;
        location_ = location;
    }

    @Override
    public String getUri() {
        return "https://api-host.example/api/Users/Position";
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
        try {
            JSONObject positionJson = new JSONObject();
            // JSONObject.put rejects NaN or infinite numbers with JSONException, which is how the
            // catch below can be reached here.
            positionJson.put("Latitude", location_.getLatitude());
            positionJson.put("Longitude", location_.getLongitude());
            // Android reports 0.0 for a Location that has no speed or no bearing, so such a fix
            // sends 0 for that field.
            positionJson.put("Speed", location_.getSpeed());
            positionJson.put("Azimuth", location_.getBearing());
            return new MFHttpStringEntity(positionJson.toString());
        } catch (JSONException e) {
            throw new RuntimeException("Wrong formatted json", e);
        }
    }
}
