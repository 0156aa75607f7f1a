package com.dorbetor.megafleet.java.models;

import com.google.android.gms.maps.model.LatLng;

/**
 * Something drawn on the map: an event pin or a user. getLocation may be null for a user whose
 * position is not known.
 */
public interface Pin {
    enum PinCategory {
        USER,
        EVENT
    }

    /**
     * Ids key one marker map for both categories, so a user id and an event id must not be equal.
     */
    String getId();

    LatLng getLocation();

    PinCategory getPinCategory();
}
