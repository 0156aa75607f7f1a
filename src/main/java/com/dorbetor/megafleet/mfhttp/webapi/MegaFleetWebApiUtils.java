package com.dorbetor.megafleet.mfhttp.webapi;

import android.text.TextUtils;

import java.util.Map;

/**
 * Adds the two authorization headers of the MegaFleet web API to a request's header map.
 */
public final class MegaFleetWebApiUtils {
    private static final String X_AUTHORIZATION_HEADER = "X-Authorization";
    private static final String USER_AUTHORIZATION_HEADER = "Authorization";

    /**
     * Placeholder value, like the ones in Constants: it must be replaced with the key the server
     * gives this application.
     */
    private static final String APPLICATION_KEY = "YOUR_MEGAFLEET_APPLICATION_KEY";

    private MegaFleetWebApiUtils() {
    }

    /**
     * Every MegaFleet request shown adds this, signed in or not. It replaces any earlier value
     * under the same name.
     */
    public static void addXAuthorizationHeader(Map<String, String> headers) {
        headers.put(X_AUTHORIZATION_HEADER, APPLICATION_KEY);
    }

    /**
     * A missing token adds no header: a null value cannot be stored with the request's headers.
     */
    public static void addUserAuthorizationHeader(Map<String, String> headers, String megafleetToken) {
        // TextUtils.isEmpty is true for both null and "", so an empty token also leaves the header
        // out.
        if (!TextUtils.isEmpty(megafleetToken)) {
            headers.put(USER_AUTHORIZATION_HEADER, megafleetToken);
        }
    }
}
