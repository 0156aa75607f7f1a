package com.dorbetor.megafleet.mfhttp.webapi;

import android.util.Log;

import com.dorbetor.megafleet.java.models.Business;
import com.dorbetor.megafleet.mfhttp.MFHttpEntity;
import com.dorbetor.megafleet.mfhttp.MFHttpGet;
import com.dorbetor.megafleet.mfhttp.MFHttpRequestResultParser;
import com.dorbetor.megafleet.mfhttp.MFHttpStringEntity;
import com.dorbetor.megafleet.mfhttp.ResponseJSONFormatException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.CheckForNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET request to the Google Places text search for businesses matching a query, one page at a
 * time; a later page is asked for with the token the previous page gave.
 */
public class FindBusinessGoogleMFHttpRequest extends MFHttpGet {
    /**
     * Placeholder value, like the ones in Constants: it must be replaced with a Google Places API
     * key.
     */
    private static final String GOOGLE_PLACES_API_KEY = "YOUR_GOOGLE_PLACES_API_KEY";

    private String query_;
    private String nextPageToken_;

    public FindBusinessGoogleMFHttpRequest(String query) {
        this(query, null);
    }

    public FindBusinessGoogleMFHttpRequest(String query, String nextPageToken) {
        query_ = query;
        nextPageToken_ = nextPageToken;
    }

    @Override
    public String getUriWithoutParameters() {
        return "https://maps.googleapis.com/maps/api/place/textsearch/json";
    }

    @Override
    public Map<String, String> getParameters() {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("query", query_);
        parameters.put("key", GOOGLE_PLACES_API_KEY);
        // Without a token the first page is requested. The token a page returns fetches the page
        // after it.
        if (nextPageToken_ != null) {
            parameters.put("pagetoken", nextPageToken_);
        }
        return parameters;
    }

    @Override
    public Map<String, String> getHeaders() {
        // Google's service takes none of the MegaFleet headers.
        return new HashMap<>();
    }

    /**
     * One page of businesses; the next page token is null on the last page.
     */
    public static class GoogleBusinessList extends ArrayList<Business> {
        private String nextPageToken_;

        public GoogleBusinessList(String nextPageToken) {
            nextPageToken_ = nextPageToken;
        }

        public String getNextPageToken() {
            return nextPageToken_;
        }
    }

    public static class GoogleBusinessParser extends MFHttpRequestResultParser<GoogleBusinessList> {
        private static final String TAG = "MegaFleet - " + GoogleBusinessParser.class.getName();

        @CheckForNull
        @Override
        protected GoogleBusinessList parse(MFHttpEntity<?> entity) throws ResponseJSONFormatException {
            // The response must arrive as a string entity, or this cast throws ClassCastException.
            String content = ((MFHttpStringEntity) entity).getContent();
            try {
                JSONObject placesJson = new JSONObject(content);
                // Google answers 200 even on errors and tells them apart by "status".
                String status = placesJson.getString("status");
                // ZERO_RESULTS is a valid answer and yields an empty list. Any other status is
                // raised as a format error, so callers see a single failure type. A missing
                // "status" makes getString throw, which ends in the catch below.
                if (!status.equals("OK") && !status.equals("ZERO_RESULTS")) {
                    Log.e(TAG, "Places search failed: " + status);
                    throw new ResponseJSONFormatException("Places search failed: " + status);
                }
                GoogleBusinessList businessList = new GoogleBusinessList(
                        placesJson.isNull("next_page_token") ? null : placesJson.optString("next_page_token"));
                JSONArray placesJsonArray = placesJson.optJSONArray("results");
                // A missing results array is treated as an empty page.
                for (int i = 0; placesJsonArray != null && i < placesJsonArray.length(); i++) {
                    // An element that is not a JSON object throws JSONException and fails the
                    // whole page.
                    JSONObject placeJson = placesJsonArray.getJSONObject(i);
                    // A missing or null name or address becomes an empty string, so every result
                    // still yields a Business.
                    String name = placeJson.isNull("name") ? "" : placeJson.optString("name");
                    String address = placeJson.isNull("formatted_address") ? "" : placeJson.optString("formatted_address");
                    businessList.add(new Business(name, address));
                }
                return businessList;
            } catch (JSONException e) {
                Log.e(TAG, "Wrong formatted JSON in server response: " + e.getMessage());
                throw new ResponseJSONFormatException(e.getMessage());
            }
        }
    }
}
