/*
 * Reverse-geocodes one coordinate off the main thread. doInBackground fetches a JSON reply for the
 * first LatLng over HTTP, and parseGeodata reduces the first result's address components to a
 * two-element array of place description and street. onPostExecute then hands both strings to the
 * subclass's onTaskComplete on the UI thread. Fetch and parse failures are logged and produce
 * empty strings rather than exceptions.
 */
package com.dorbetor.megafleet;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply only onTaskComplete; onPostExecute is final, so the mapping from the result
 * array to the callback arguments cannot be overridden.
 */
public abstract class GeocoderAsyncTask extends AsyncTask<LatLng, Integer, String[]> {

    private static final String LOG = "MegaFleet " + GeocoderAsyncTask.class.getSimpleName();

    /**
     * Background Geodata fetching
     *
     * @param params
     * @return String address, String street
     */
    @SuppressWarnings("JavaDoc")
    @Override
    protected String[] doInBackground(LatLng... params) {
        // Only the first coordinate is used; extra arguments are ignored, and calling with none
        // fails at params[0].
        String result = getGeodata(params[0]);
        return parseGeodata(result);
    }

    /**
     * Returns {address, street}. Both start empty and are only assigned after every JSON read has
     * succeeded, so a null body or a JSONException yields two empty strings.
     */
    private String[] parseGeodata(String result) {
        String address = "";
        String street = "";
        if (result == null) {
            Log.e(LOG, "Geodata fetching was failed: result == null");
            return new String[]{address, street};
        }
        try {
            JSONObject json = new JSONObject(result);
            JSONArray results = json.getJSONArray("results");

            // A well-formed reply with an empty results array gives two empty strings without
            // logging.
            if (results == null || results.length() < 1) {
                return new String[]{address, street};
            }

            //get street and locality
            String route = "";
            String streetNumber = "";
            String locality = "";
            String admArea2 = "";
            String admArea1 = "";
            String countryShort = "";
            String countryLong = "";
            // Only the first result is read. Each component takes the first recognised type in its
            // types list; the break stops scanning further types, and a later component of the
            // same type overwrites an earlier one.
            JSONArray address_components = results.getJSONObject(0).getJSONArray("address_components");
            for (int i = 0; i < address_components.length(); i++) {
                JSONObject obj = address_components.getJSONObject(i);
                JSONArray typesJson = obj.getJSONArray("types");
                for (int j = 0; j < typesJson.length(); j++) {
                    String type = typesJson.getString(j);
                    if (type.equals("route")) {
                        // A missing or null short_name leaves the field empty.
                        route = obj.isNull("short_name") ? "" : obj.optString("short_name");
                        break;
                    } else if (type.equals("street_number")) {
                        streetNumber = obj.isNull("short_name") ? "" : obj.optString("short_name");
                        break;
                    //locality has more priority than administrative_area_level
                    } else if (type.equals("locality")) {
                        locality = obj.isNull("short_name") ? "" : obj.optString("short_name");
                        break;
                    } else if (type.equals("administrative_area_level_2")) {
                        admArea2 = obj.isNull("short_name") ? "" : obj.optString("short_name");
                        break;
                    } else if (type.equals("administrative_area_level_1")) {
                        admArea1 = obj.isNull("short_name") ? "" : obj.optString("short_name");
                        break;
                    } else if (type.equals("country")) {
                        // The country keeps both names: the short code is appended after a place,
                        // and the long name is used when no smaller area was found.
                        countryLong = obj.isNull("long_name") ? "" : obj.optString("long_name");
                        countryShort = obj.isNull("short_name") ? "" : obj.optString("short_name");
                        break;
                    }
                }
            }

            // For example, route "Main St" with number "12" gives "12, Main St"; a number with no
            // route leaves the street empty.
            if (!route.isEmpty()) {
                street = route;
                if (!streetNumber.isEmpty()) {
                    street = streetNumber + ", " + route;
                }
            }

            // The state falls back to the country code, so a locality with no level-1 area reads
            // like "Zacatecas, MX".
            String stateOrCountry = admArea1;
            if (stateOrCountry.isEmpty()) {
                stateOrCountry = countryShort;
            }

            // The most specific area found wins: locality, then level-2 area, then level-1 area.
            // If none of these exists, only the full country name remains, which is empty if no
            // country component was present.
            if (!locality.isEmpty()) {
                address = locality + ", " + stateOrCountry;//Zacatecas, MX
            } else if (!admArea2.isEmpty()) {
                address = admArea2 + ", " + stateOrCountry;//Saratov district, Saratov region
            } else if (!admArea1.isEmpty()) {
                address = admArea1 + ", " + countryShort;//Oregon, US | Saratov Region, RU
            } else {
                address = countryLong;//Russia, United States
            }

        } catch (JSONException e) {
            // The JSON fields are read before address and street are assigned, so a parse failure
            // still returns the empty defaults.
            Log.e(LOG, "Failed to parse JSON: " + e.getMessage());
        }

        return new String[]{address, street};
    }

    @SuppressWarnings("JavaDoc")
    @Override
    protected final void onPostExecute(String[] result) {
        // Index 0 is the address and index 1 the street, matching the order parseGeodata builds.
        onTaskComplete(result[0], result[1]);
    }

    /**
     * Runs on the UI thread with the place description and street; either may be empty when the
     * lookup or parse failed.
     */
    public abstract void onTaskComplete(String address, String street);

//PRIVATE

    private String getGeodata(LatLng location) {

        // Coordinates are appended with Java's default double formatting, e.g. latitude 51.5 and
        // longitude -0.12 become "latlng=51.5,-0.12".
        String URL = "http://maps.googleapis.com/maps/api/geocode/json?latlng=" +
                location.latitude + "," + location.longitude +"&sensor=false";
        String result = null;
        HttpGet httpGet = new HttpGet(URL);

        InputStream inputStream = null;

        HttpParams params = new BasicHttpParams();
        DefaultHttpClient httpclient = new DefaultHttpClient(params);
        try {

            HttpResponse response = httpclient.execute(httpGet);
            HttpEntity entity = response.getEntity();
            inputStream = entity.getContent();
            // json is UTF-8 by default
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();

            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            result = sb.toString();

        } catch (Exception e) {
            // Any failure while connecting or reading leaves result null, which parseGeodata turns
            // into empty strings.
            Log.e(LOG, e.getMessage());
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                Log.e(LOG, e.getMessage());
                // A failed close discards the fetched data
                result = null;
            }
            // The client is made for this lookup alone, so its connections go with it.
            httpclient.getConnectionManager().shutdown();
        }
        // Null when the request, the read or the stream close failed; otherwise the full response
        // body.
        return result;
    }
}
