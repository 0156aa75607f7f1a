/*
 * Measures the distance between two map points in meters, feet or miles, and compares distances in
 * feet against mile-based thresholds. Each public overload unpacks LatLng or Location coordinates
 * into one private path. That path asks Location.distanceBetween for meters and then scales the
 * result.
 */
package com.dorbetor.megafleet;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class DistanceLocationsUtils {
    /**
     * A rounded factor, so 1000 m gives 3280 ft.
     */
    private static final double FEETS_IN_METER = 3.28d;
    private static final double FEETS_IN_MILE = 5280.0;
    private static final double METERS_IN_MILE = 1609.34;

    /**
     * The threshold methods take feet: 1320 is a quarter of 5280, 2640 a half and 10560 two miles.
     */
    public static boolean isLessThanQuarterMile(double distance) {
        return distance < 1320.0d;
    }

    public static boolean isLessThanHalfMile(double distance) {
        return distance < 2640.0d;
    }

    public static boolean isLessThanTwoMiles(double distance) {
        return distance < 10560.0d;
    }

    /**
     * Inclusive: exactly 5280 ft counts as more than a mile.
     */
    public static boolean isMoreThanMile(double distance) {
        return distance >= FEETS_IN_MILE;
    }

    public static double feetsToMiles(double distance) {
        return distance / FEETS_IN_MILE;
    }

    public static double distanceInMiles(Location point1, Location point2) {
        return distanceInMiles(point1.getLatitude(), point1.getLongitude(), point2.getLatitude(), point2.getLongitude());
    }

    public static double distanceInMiles(LatLng point1, LatLng point2) {
        return distanceInMiles(point1.latitude, point1.longitude, point2.latitude, point2.longitude);
    }

    public static double distanceInMiles(LatLng point1, Location point2) {
        return distanceInMiles(point1.latitude, point1.longitude, point2.getLatitude(), point2.getLongitude());
    }

    public static double distanceInFeets(LatLng point1, LatLng point2) {
        return distanceInFeets(point1.latitude, point1.longitude, point2.latitude, point2.longitude);
    }

    public static double distanceInFeets(LatLng point1, Location point2) {
        return distanceInFeets(point1.latitude, point1.longitude, point2.getLatitude(), point2.getLongitude());
    }

    public static double distanceInMeters(LatLng point1, LatLng point2) {
        return distanceInMeters(point1.latitude, point1.longitude, point2.latitude, point2.longitude);
    }

    public static double distanceInMeters(LatLng point1, Location point2) {
        return distanceInMeters(point1.latitude, point1.longitude, point2.getLatitude(), point2.getLongitude());
    }

    /**
     * Miles are computed from meters directly, not via feet, so results differ slightly from
     * feetsToMiles(distanceInFeets). For 1000 m this gives 0.6214 mi, while 3280 / 5280 gives
     * 0.6212 mi.
     */
    private static double distanceInMiles(double latitude1, double longitude1, double latitude2, double longitude2) {
        double meters = distanceInMeters(latitude1, longitude1, latitude2, longitude2);
        return meters / METERS_IN_MILE;
    }

    private static double distanceInFeets(double latitude1, double longitude1, double latitude2, double longitude2) {
        double meters = distanceInMeters(latitude1, longitude1, latitude2, longitude2);
        return meters * FEETS_IN_METER;
    }

    private static double distanceInMeters(double latitude1, double longitude1, double latitude2, double longitude2) {
        // distanceBetween writes the distance in meters to index 0 and, given room, the initial
        // and final bearings to indices 1 and 2. Only the distance is read, widened from float to
        // double.
        float[] resultToMeters = new float[3];
        Location.distanceBetween(latitude1, longitude1, latitude2, longitude2, resultToMeters);
        return resultToMeters[0];
    }
}
