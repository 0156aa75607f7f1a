package com.dorbetor.megafleet.java.models;

import com.androidmapsextensions.Marker;
import com.dorbetor.megafleet.DistanceLocationsUtils;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Works out what the map must change for a freshly received pin list of an area. Only the pins
 * kept in the markers' data are read, so it may run off the UI thread.
 */
public class PinsDifferenceCalculator {
    public static class PinsDifferences {
        /**
         * Filled only by calculate. Callers get these lists themselves, not copies.
         */
        private List<UserPin> usersPins_ = new ArrayList<UserPin>();
        private List<Pin> pinsForAdding_ = new ArrayList<Pin>();
        private List<Pin> pinsForUpdating_ = new ArrayList<Pin>();
        private List<Pin> pinsForRemoving_ = new ArrayList<Pin>();

        public List<UserPin> getUsersPins() {
            return usersPins_;
        }

        public List<Pin> getPinsForAdding() {
            return pinsForAdding_;
        }

        public List<Pin> getPinsForUpdating() {
            return pinsForUpdating_;
        }

        public List<Pin> getPinsForRemoving() {
            return pinsForRemoving_;
        }
    }

    /**
     * New pins without a marker are to be added; pins whose marker holds a pin that differs
     * (equals) are to be updated, unless they have no location; marker pins missing from the new
     * list are to be removed when they lie within searchRadius miles of center, the area the list
     * covers. Every UserPin of the new list is also returned.
     */
    public static PinsDifferences calculate(Map<String, Marker> markersById, List<Pin> newPins, LatLng center, double searchRadius) {
        PinsDifferences differences = new PinsDifferences();
        // Collected in the first pass so the second pass can find markers whose pin is gone.
        Set<String> newIds = new HashSet<String>();

        for (Pin pin : newPins) {
            newIds.add(pin.getId());
            // Every UserPin is returned, whether or not it has a marker or needs a change.
            if (pin instanceof UserPin) {
                differences.usersPins_.add((UserPin) pin);
            }

            Marker marker = markersById.get(pin.getId());
            if (marker == null) {
                // A pin repeated in newPins is listed once per occurrence.
                differences.pinsForAdding_.add(pin);
            } else {
                Pin markerPin = marker.getData();
                // A new pin without a location never updates its marker. A marker pin that is
                // missing, has no location or is not equal to the new pin is replaced.
                if (pin.getLocation() != null && (markerPin == null || markerPin.getLocation() == null || !markerPin.equals(pin))) {
                    differences.pinsForUpdating_.add(pin);
                }
            }
        }

        for (Map.Entry<String, Marker> entry : markersById.entrySet()) {
            Pin markerPin = entry.getValue().getData();
            // Markers whose data holds no pin are never removed.
            if (markerPin != null && !newIds.contains(entry.getKey())) {
                LatLng location = markerPin.getLocation();
                // A marker pin outside the searched circle stays, since the new list says nothing
                // about it. Example: with searchRadius 5, a pin 7 miles from center is kept. A pin
                // without a location is always removed.
                if (location == null || DistanceLocationsUtils.distanceInMiles(center, location) <= searchRadius) {
                    differences.pinsForRemoving_.add(markerPin);
                }
            }
        }

        return differences;
    }
}
