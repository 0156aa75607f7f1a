/*
 * Builds an authenticated GET for the list of scales pins and parses the reply into EventPin
 * objects. The request has a fixed URI, no query parameters and the same two authorization headers
 * as the position search. ScalesListParser expects a top-level JSON array rather than an object,
 * reads each entry with the same field and option rules as PinsListParser, and unlike that parser
 * keeps a pin whose update date cannot be parsed. The option check still accepts every pin type it
 * knows, not only scales.
 */
package com.dorbetor.megafleet.mfhttp.webapi;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.dorbetor.megafleet.TimeConverter;
import com.dorbetor.megafleet.java.models.EventPin;
import com.dorbetor.megafleet.java.models.EventPin.PinOptionType;
import com.dorbetor.megafleet.java.models.EventPin.PinType;
import com.dorbetor.megafleet.java.models.Pin;
import com.dorbetor.megafleet.mfhttp.MFHttpEntity;
import com.dorbetor.megafleet.mfhttp.MFHttpGet;
import com.dorbetor.megafleet.mfhttp.MFHttpRequestResultParser;
import com.dorbetor.megafleet.mfhttp.MFHttpStringEntity;
import com.dorbetor.megafleet.mfhttp.ResponseJSONFormatException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.CheckForNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetScalesMFHttpRequest extends MFHttpGet {

    private String megafleetToken_;

    public GetScalesMFHttpRequest(final String megafleetToken) {
        megafleetToken_ = megafleetToken;
    }

    @Override
    public String getUriWithoutParameters() {
        return "https://fleet-api.example/api/Pin/Scales";
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        MegaFleetWebApiUtils.addXAuthorizationHeader(headers);
        MegaFleetWebApiUtils.addUserAuthorizationHeader(headers, megafleetToken_);
        return headers;
    }

    @Override
    public Map<String, String> getParameters() {
        // Returns null rather than an empty map, as the recovery request also does when it has no
        // email.
        return null;
    }

    public static class ScalesListParser extends MFHttpRequestResultParser<List<Pin>> {
        private static final String TAG = "MegaFleet - " + ScalesListParser.class.getName();

        @Override
        @CheckForNull
        protected List<Pin> parse(final MFHttpEntity<?> entity) throws ResponseJSONFormatException {
            String content = ((MFHttpStringEntity) entity).getContent();
            try {
                List<Pin> pinsList = new ArrayList<>();
                // The body must be a JSON array; an object or other text makes this constructor
                // throw, which the catch below turns into ResponseJSONFormatException.
                JSONArray pinsJsonArray = new JSONArray(content);

                for (int i = 0; i < pinsJsonArray.length(); i++) {
                    JSONObject pinJson = pinsJsonArray.getJSONObject(i);
                    String id = pinJson.isNull("Id") ? "" : pinJson.optString("Id");
                    double lat = pinJson.isNull("Latitude")
                            ? Double.NaN : pinJson.optDouble("Latitude");
                    double lng = pinJson.isNull("Longitude")
                            ? Double.NaN : pinJson.optDouble("Longitude");
                    String typeCode = pinJson.isNull("TypeCode")
                            ? "" : pinJson.optString("TypeCode");

                    // Entries missing Id, a coordinate or the type code are skipped; the NaN from
                    // optDouble also covers non-numeric coordinates.
                    if (id.isEmpty() || Double.isNaN(lat) || Double.isNaN(lng)
                            || typeCode.isEmpty()) {
                        continue;
                    }

                    Boolean isActive = pinJson.optBoolean("IsActive");
                    String creatorId = pinJson.isNull("CreatorId")
                            ? "" : pinJson.optString("CreatorId");
                    String updaterId = pinJson.isNull("UpdaterId")
                            ? "" : pinJson.optString("UpdaterId");
                    // The date is parsed in its own try so a bad value is only logged:
                    // updateDateTime stays 0, the same value a null date gives, and the pin is
                    // still added.
                    long updateDateTime = 0;
                    try {
                        updateDateTime = pinJson.isNull("UpdateDateTime")
                                ? 0 : TimeConverter.getDateTimeInMillisecondsByString(pinJson.optString("UpdateDateTime"));
                    } catch (ParseException e) {
                        Log.e(TAG, "Failed to parse date: " + e.getMessage());
                    }
                    String address = pinJson.isNull("Address") ? "" : pinJson.optString("Address");

                    String roadInfo = pinJson.isNull("RoadInfo") ? "" : pinJson.optString("RoadInfo");
                    float azimuth = (float) (pinJson.isNull("Azimuth") ? Double.NaN : pinJson.optDouble("Azimuth", Double.NaN));
                    float distance = (float) (pinJson.isNull("Distance") ? 0.0 : pinJson.optDouble("Distance", 0.0));
                    Boolean isFavorite = pinJson.optBoolean("IsFavorite");

                    List<PinOptionType> options = new ArrayList<>();
                    // A missing or non-array Options field throws and aborts the whole response,
                    // not just this pin.
                    JSONArray jOptions = pinJson.getJSONArray("Options");
                    for (int j = 0; j < jOptions.length(); j++) {
                        options.add(PinOptionType.getPinOptionTypeByOptionCode(jOptions.getString(j)));
                    }

                    // Pins of any type the switch knows are accepted here, not only SCALES, as
                    // long as their options fit that type's rules.
                    if (isOptionsCorrect(PinType.getPinTypeByTypeCode(typeCode), options)) {
                        pinsList.add(new EventPin(id, creatorId, updaterId, updateDateTime, isActive, address, roadInfo, distance,
                                new LatLng(lat, lng), PinType.getPinTypeByTypeCode(typeCode), options, azimuth, isFavorite));
                    }
                }

                return pinsList;
            } catch (JSONException e) {
                Log.e(TAG, "Wrong formatted JSON in server response: " + e.getMessage());
                throw new ResponseJSONFormatException(e.getMessage());
            }
        }

        /**
         * Same rules as the position parser, with SCALES listed first: one or two options, exactly
         * one direction and not both OPEN and CLOSE, so [EAST, CLOSE] passes and [EAST, OPEN,
         * CLOSE] fails on size. Other known types need exactly one option from their set or, for
         * ROAD_CLOSED and DOT_HIDEOUT, none.
         */
        private boolean isOptionsCorrect(final PinType pinType, final List<PinOptionType> options) {
            boolean optionsCorrect;
            switch (pinType) {
                case SCALES:
                    optionsCorrect = options.size() > 0 && options.size() < 3 &&
                            !(options.contains(PinOptionType.OPEN) && options.contains(PinOptionType.CLOSE)) &&
                            isRequiredSettingsCorrect(options, PinOptionType.NORTH, PinOptionType.SOUTH,
                                    PinOptionType.WEST, PinOptionType.EAST, PinOptionType.UNKNOWN);
                    break;
                case POLICE:
                    optionsCorrect = options.size() == 1
                            && isRequiredSettingsCorrect(options, PinOptionType.VISIBLE, PinOptionType.HIDDEN);
                    break;
                case WEATHER:
                    optionsCorrect = options.size() == 1
                            && isRequiredSettingsCorrect(options, PinOptionType.SNOW, PinOptionType.RAIN, PinOptionType.HAIL);
                    break;
                case ACCIDENT:
                    optionsCorrect = options.size() == 1
                            && isRequiredSettingsCorrect(options, PinOptionType.MINOR, PinOptionType.MAJOR);
                    break;
                case TRAFFIC_JAM:
                    optionsCorrect = options.size() == 1
                            && isRequiredSettingsCorrect(options, PinOptionType.LIGHT, PinOptionType.MODERATE,
                            PinOptionType.HEAVY);
                    break;
                case HAZARD:
                    optionsCorrect = options.size() == 1
                            && isRequiredSettingsCorrect(options, PinOptionType.ON_ROAD, PinOptionType.ON_SHOULDER);
                    break;
                case CHAINS_REQUIRED:
                    optionsCorrect = options.size() == 1
                            && isRequiredSettingsCorrect(options, PinOptionType.ICE_ON_ROAD, PinOptionType.CLEAN_ROAD);
                    break;
                case ROAD_CLOSED:
                case DOT_HIDEOUT:
                    optionsCorrect = options.size() == 0;
                    break;
                default:
                    optionsCorrect = false;
                    break;
            }
            return optionsCorrect;
        }

        /**
         * True when exactly one required setting appears in options; the LinkedList copy makes the
         * list mutable for retainAll, so options [UNKNOWN, OPEN] against the five directions
         * leaves [UNKNOWN] and passes.
         */
        private boolean isRequiredSettingsCorrect(final List<PinOptionType> options,
                                                  final PinOptionType... requiredSettings) {
            List<PinOptionType> requiredSettingsList = new LinkedList<>(Arrays.asList(requiredSettings));
            requiredSettingsList.retainAll(options);
            return requiredSettingsList.size() == 1;
        }
    }
}
