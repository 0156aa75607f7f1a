package com.dorbetor.megafleet.mfhttp.webapi;

import com.google.android.gms.maps.model.LatLng;
import com.dorbetor.megafleet.java.models.EventPin.PinOptionType;
import com.dorbetor.megafleet.java.models.EventPin.PinType;
import com.dorbetor.megafleet.mfhttp.MFHttpEntity;
import com.dorbetor.megafleet.mfhttp.MFHttpPost;
import com.dorbetor.megafleet.mfhttp.MFHttpStringEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * /api/Pin/Create
 * Create a pin, or update the pin with the given id
 * Parameters:
 * Body - {"Id" (only for an update), "Latitude", "Longitude", "TypeCode", "Address", "RoadInfo",
 * "Options" - array of option codes, "Azimuth" - null when unknown}
 * Response - {"PinId", "IsCreated"}
 * </pre>
 **/
public class CreatePinMFHttpRequest extends MFHttpPost {

    private String megafleetToken_;
    private String pinId_;
    private LatLng location_;
    private PinType type_;
    private String address_;
    private String roadInfo_;
    private List<PinOptionType> options_;
    private float azimuth_;

    public CreatePinMFHttpRequest(String megafleetToken, LatLng location, PinType type, String address,
                                  String roadInfo, List<PinOptionType> options, float azimuth) {
        // Without an id the server creates a new pin.
        this(megafleetToken, null, location, type, address, roadInfo, options, azimuth);
    }

    public CreatePinMFHttpRequest(String megafleetToken, String pinId, LatLng location, PinType type, String address,
                                  String roadInfo, List<PinOptionType> options, float azimuth) {
        megafleetToken_ = megafleetToken;
        pinId_ = pinId;
        location_ = location;
        type_ = type;
        address_ = address;
        roadInfo_ = roadInfo;
        options_ = options;
        // NaN marks an unknown azimuth and is sent as null.
        azimuth_ = azimuth;
    }

    @Override
    public String getUri() {
        return "https://api-host.example/api/Pin/Create";
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        MegaFleetWebApiUtils.addXAuthorizationHeader(headers);
        MegaFleetWebApiUtils.addUserAuthorizationHeader(headers, megafleetToken_);
        // Matches the JSON string body built in getEntity.
        headers.put("Content-Type", "application/json");
        return headers;
    }

    @Override
    public MFHttpEntity<?> getEntity() {
        try {
            JSONObject pinJson = new JSONObject();
            // A null id leaves the key out, which asks for a new pin.
            pinJson.put("Id", pinId_);
            // location must not be null. A null location throws NullPointerException here.
            pinJson.put("Latitude", location_.latitude);
            pinJson.put("Longitude", location_.longitude);
            pinJson.put("TypeCode", type_.getTypeCode());
            // A null address or road info drops its key the same way a null id does.
            pinJson.put("Address", address_);
            pinJson.put("RoadInfo", roadInfo_);
            JSONArray optionsJsonArray = new JSONArray();
            // options must not be null. An empty list is sent as [].
            for (PinOptionType option : options_) {
                optionsJsonArray.put(option.getOptionCode());
            }
            pinJson.put("Options", optionsJsonArray);
            // JSON has no NaN, so an unknown azimuth is sent as null.
            pinJson.put("Azimuth", Float.isNaN(azimuth_) ? JSONObject.NULL : azimuth_);
            return new MFHttpStringEntity(pinJson.toString());
        } catch (JSONException e) {
            // getEntity declares no checked exception, so the JSONException is wrapped in an
            // unchecked one.
            throw new RuntimeException("Wrong formatted json", e);
        }
    }
}
