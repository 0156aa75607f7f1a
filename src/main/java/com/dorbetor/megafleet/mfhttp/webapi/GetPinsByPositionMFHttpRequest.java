/*
 * Builds an authenticated GET that asks the server for pins near a point, and parses the reply
 * into a mixed list of event pins and user pins. The request side is three overrides: a fixed URI,
 * query parameters built from the constructor's fields, and headers carrying the app-level
 * authorization plus the caller's token. PinsListParser reads a JSON object whose "Pins" array
 * becomes EventPin entries and whose "Users" array becomes UserPin entries, with all event pins
 * listed before any user. Entries with missing required fields, or option lists that do not fit
 * their pin type, are dropped one at a time, while malformed JSON or a bad date fails the whole
 * parse.
 */
package com.dorbetor.megafleet.mfhttp.webapi;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.dorbetor.megafleet.TimeConverter;
import com.dorbetor.megafleet.java.models.EventPin;
import com.dorbetor.megafleet.java.models.EventPin.PinOptionType;
import com.dorbetor.megafleet.java.models.EventPin.PinType;
import com.dorbetor.megafleet.java.models.Pin;
import com.dorbetor.megafleet.java.models.User;
import com.dorbetor.megafleet.java.models.UserPin;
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

public class GetPinsByPositionMFHttpRequest extends MFHttpGet {
    private static final String TAG = "MegaFleet - GetPinsByPositionMFHttpRequest";
    private static final boolean NO_OPTIONS = false;

    private String megafleetToken_;
    private LatLng location_;
    private double radius_;
    private boolean includeUsers_;
    private boolean showOnlyFriends_;

    /**
     * Shorter form that neither includes users nor limits results to friends, so only latitude,
     * longitude and radius are sent.
     */
    public GetPinsByPositionMFHttpRequest(final String megafleetToken, final LatLng location,
                                          final double radius) {
        this(megafleetToken, location, radius, false, false);
    }

    public GetPinsByPositionMFHttpRequest(final String megafleetToken, final LatLng location,
                                          final double radius, final boolean includeUsers,
                                          final boolean showOnlyFriends) {
        megafleetToken_ = megafleetToken;
        location_ = location;
        radius_ = radius;
        includeUsers_ = includeUsers;
        showOnlyFriends_ = showOnlyFriends;
    }

    @Override
    public String getUriWithoutParameters() {
        return "https://fleet-api.example/api/Pin/ByPosition";
    }

    @Override
    public Map<String, String> getParameters() {
        Map<String, String> parameters = new HashMap<>();
        // Values go through String.valueOf, so a latitude of 40.7 becomes "40.7" and a whole
        // radius of 5 becomes "5.0".
        parameters.put("latitude", String.valueOf(location_.latitude));
        parameters.put("longitude", String.valueOf(location_.longitude));
        parameters.put("radius", String.valueOf(radius_));
        // Each flag is added only when true, so a false flag is left out of the query instead of
        // being sent as "false".
        if (includeUsers_) {
            parameters.put("includeUsers", String.valueOf(includeUsers_));
        }
        if (showOnlyFriends_) {
            parameters.put("showOnlyFriends", String.valueOf(showOnlyFriends_));
        }
        return parameters;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        MegaFleetWebApiUtils.addXAuthorizationHeader(headers);
        MegaFleetWebApiUtils.addUserAuthorizationHeader(headers, megafleetToken_);
        return headers;
    }

    /**
     * Returns an empty list when both "Pins" and "Users" are missing or null.
     */
    public static class PinsListParser extends MFHttpRequestResultParser<List<Pin>> {
        private static final String TAG = "MegaFleet - " + PinsListParser.class.getName();

        @Override
        @CheckForNull
        protected List<Pin> parse(final MFHttpEntity<?> entity) throws ResponseJSONFormatException {
            String content = ((MFHttpStringEntity) entity).getContent();
            try {
                List<Pin> pinsList = new ArrayList<>();
                JSONObject pinsJsonObject = new JSONObject(content);

                // parse event pins
                JSONArray pinsJsonArray;
                // A missing or JSON-null "Pins" key becomes an empty array, so the loop runs zero
                // times instead of failing.
                if (pinsJsonObject.isNull("Pins")) {
                    pinsJsonArray = new JSONArray();
                } else {
                    pinsJsonArray = pinsJsonObject.optJSONArray("Pins");
                }

                for (int i = 0; i < pinsJsonArray.length(); i++) {
                    JSONObject pinJson = pinsJsonArray.getJSONObject(i);
                    // The isNull checks treat a missing key and an explicit JSON null alike,
                    // mapping both to an empty string or NaN that the check below rejects.
                    String id = pinJson.isNull("Id") ? "" : pinJson.optString("Id");
                    double lat = pinJson.isNull("Latitude")
                            ? Double.NaN : pinJson.optDouble("Latitude");
                    double lng = pinJson.isNull("Longitude")
                            ? Double.NaN : pinJson.optDouble("Longitude");
                    String typeCode = pinJson.isNull("TypeCode")
                            ? "" : pinJson.optString("TypeCode");

                    // Id, both coordinates and the type code are required, and an entry lacking
                    // any of them is skipped without logging.
                    if (id.isEmpty() || Double.isNaN(lat) || Double.isNaN(lng)
                            || typeCode.isEmpty()) {
                        continue;
                    }

                    // optBoolean gives false when the key is missing or not a boolean, so such a
                    // pin counts as inactive rather than being rejected.
                    Boolean isActive = pinJson.optBoolean("IsActive");
                    String creatorId = pinJson.isNull("CreatorId")
                            ? "" : pinJson.optString("CreatorId");
                    String updaterId = pinJson.isNull("UpdaterId")
                            ? "" : pinJson.optString("UpdaterId");
                    // A ParseException from the date conversion is not caught here, so one bad
                    // date ends the whole parse through the outer catch; a null date becomes 0.
                    long updateDateTime = pinJson.isNull("UpdateDateTime")
                            ? 0 : TimeConverter.getDateTimeInMillisecondsByString(pinJson.optString("UpdateDateTime"));
                    String address = pinJson.isNull("Address") ? "" : pinJson.optString("Address");
                    String roadInfo = pinJson.isNull("RoadInfo") ? "" : pinJson.optString("RoadInfo");
                    // A missing or null azimuth becomes NaN after the float cast, whereas a
                    // missing distance becomes 0.
                    float azimuth = (float) (pinJson.isNull("Azimuth") ? Double.NaN : pinJson.optDouble("Azimuth", Double.NaN));
                    float distance = (float) (pinJson.isNull("Distance") ? 0.0 : pinJson.optDouble("Distance", 0.0));
                    Boolean isFavorite = pinJson.optBoolean("IsFavorite");

                    List<PinOptionType> options = new ArrayList<>();
                    // getJSONArray throws when "Options" is absent or not an array, and that
                    // aborts the whole response rather than skipping this pin, so a pin with no
                    // options must still send an empty array.
                    JSONArray jOptions = pinJson.getJSONArray("Options");
                    for (int j = 0; j < jOptions.length(); j++) {
                        options.add(PinOptionType.getPinOptionTypeByOptionCode(jOptions.getString(j)));
                    }

                    // The pin is kept only when its option list passes the per-type rules;
                    // otherwise it is dropped silently.
                    if (isOptionsCorrect(PinType.getPinTypeByTypeCode(typeCode), options)) {
                        pinsList.add(new EventPin(id, creatorId, updaterId, updateDateTime, isActive, address, roadInfo, distance,
                                new LatLng(lat, lng), PinType.getPinTypeByTypeCode(typeCode), options, azimuth, isFavorite));
                    }
                }

                JSONArray userJsonArray;
                if (pinsJsonObject.isNull("Users")) {
                    userJsonArray = new JSONArray();
                } else {
                    userJsonArray = pinsJsonObject.optJSONArray("Users");
                }

                // parse user pins
                for (int i = 0; i < userJsonArray.length(); i++) {
                    JSONObject userJson = userJsonArray.getJSONObject(i);
                    Boolean isActive = userJson.optBoolean("IsActive");
                    String id = userJson.isNull("Id") ? "" : userJson.optString("Id");
                    String email = userJson.isNull("Email") ? "" : userJson.optString("Email");
                    JSONObject jPosition = userJson.optJSONObject("Position");
                    // A user is kept only if marked active and having a non-empty Id, a non-empty
                    // Email and a Position object; optJSONObject yields null when Position is
                    // absent or not an object.
                    if (!isActive || id.isEmpty() || email.isEmpty() || jPosition == null) {
                        continue;
                    }
                    // optDouble gives NaN for a missing or non-numeric coordinate, which the next
                    // check rejects.
                    double lat = jPosition.optDouble("Latitude");
                    double lng = jPosition.optDouble("Longitude");
                    if (Double.isNaN(lat) || Double.isNaN(lng)) {
                        continue;
                    }

                    User.FriendshipStatus friendshipStatus;

                    // Flags are checked in this order, so IsFriend wins over any pending request,
                    // and a user with both request flags true becomes Invited.
                    if (userJson.optBoolean("IsFriend")) {
                        friendshipStatus = User.FriendshipStatus.Friend;
                    } else if (userJson.optBoolean("IsRequestSentFrom")) {
                        friendshipStatus = User.FriendshipStatus.Invited;
                    } else if (userJson.optBoolean("IsRequestSentTo")) {
                        friendshipStatus = User.FriendshipStatus.WaitingForAcceptance;
                    } else {
                        friendshipStatus = User.FriendshipStatus.Unknown;
                    }

                    String nickName = userJson.isNull("NickName") ? "" : userJson.optString("NickName");
                    // Email is known to be non-empty here, so a user without a nickname is shown
                    // by email instead.
                    nickName = nickName.isEmpty() ? email : nickName;
                    String photoUrl = userJson.isNull("PhotoUrl") ? "" : userJson.optString("PhotoUrl");
                    String photoThumbUrl = userJson.isNull("PhotoThumbUrl") ? "" : userJson.optString("PhotoThumbUrl");
                    // The UserPin receives the raw Position object; the lat and lng parsed above
                    // serve only the validation.
                    pinsList.add(new UserPin(id, jPosition, nickName, photoThumbUrl, photoUrl, friendshipStatus, email));
                }

                return pinsList;
            } catch (JSONException e) {
                Log.e(TAG, "Wrong formatted JSON in server response: " + e.getMessage());
                throw new ResponseJSONFormatException(e.getMessage());
            } catch (ParseException e) {
                Log.e(TAG, "Wrong date format");
                throw new ResponseJSONFormatException(e.getMessage());
            }
        }

        /**
         * Most types need exactly one option from their own set, ROAD_CLOSED and DOT_HIDEOUT need
         * none, and any other type is rejected. SCALES is looser: one or two options, never both
         * OPEN and CLOSE, and exactly one direction, so [NORTH, OPEN] passes, [OPEN] fails for
         * lacking a direction and [NORTH, SOUTH] fails for having two.
         */
        private boolean isOptionsCorrect(final PinType pinType, final List<PinOptionType> options) {
            boolean optionsCorrect;
            switch (pinType) {
                case POLICE:
                    optionsCorrect = options.size() == 1
                            && isRequiredSettingsCorrect(options, PinOptionType.VISIBLE, PinOptionType.HIDDEN);
                    break;
                case SCALES:
                    optionsCorrect = options.size() > 0 && options.size() < 3 &&
                            !(options.contains(PinOptionType.OPEN) && options.contains(PinOptionType.CLOSE)) &&
                            isRequiredSettingsCorrect(options, PinOptionType.NORTH, PinOptionType.SOUTH,
                                    PinOptionType.WEST, PinOptionType.EAST, PinOptionType.UNKNOWN);
                    break;
                case ROAD_CLOSED:
                case DOT_HIDEOUT:
                    optionsCorrect = options.size() == 0;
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
                default:
                    optionsCorrect = false;
                    break;
            }
            return optionsCorrect;
        }

        /**
         * True when exactly one of the required settings occurs in options. The varargs are copied
         * into a LinkedList because the list from Arrays.asList cannot drop elements in retainAll.
         * Counting is over required values, so options [NORTH, NORTH] against the directions
         * leaves [NORTH] and passes, while [NORTH, EAST] leaves two and fails.
         */
        private boolean isRequiredSettingsCorrect(final List<PinOptionType> options,
                                                  final PinOptionType... requiredSettings) {
            List<PinOptionType> requiredSettingsList = new LinkedList<>(Arrays.asList(requiredSettings));
            requiredSettingsList.retainAll(options);
            return requiredSettingsList.size() == 1;
        }
    }
}
