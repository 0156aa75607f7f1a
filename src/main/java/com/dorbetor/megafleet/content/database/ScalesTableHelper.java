/*
 * Maps rows of the scales table to EventPin objects of type SCALES and back, using the content
 * resolver on the provider's scales URI. Reading converts each cursor row to a pin, adding its
 * distance in miles from the device's current location. Writing tries an update keyed by server id
 * and inserts only when no row was changed. Options are stored as one comma-separated string of
 * option codes and parsed back on read.
 */
package com.dorbetor.megafleet.content.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;
import com.dorbetor.megafleet.DistanceLocationsUtils;
import com.dorbetor.megafleet.LocationReportingManager;
import com.dorbetor.megafleet.java.models.EventPin;
import com.dorbetor.megafleet.java.models.Pin;

import java.util.ArrayList;
import java.util.List;

public class ScalesTableHelper {
    /**
     * A null selection returns every row, and a null sort order leaves ordering to the provider.
     */
    public static Cursor getAllScales(Context context) {
        return getScales(context, null, null);
    }

    public static Cursor getScales(Context context, String selection, String[] selectionArgs) {
        return context.getContentResolver().query(
                MegaFleetContentProvider.CONTENT_URI_SCALES_LIST, null, selection, selectionArgs, null);
    }

    /**
     * Walks the cursor from its first row to after the last and leaves it open for the caller to
     * close. Distance is 0 when no current location is known, and IS_FAVORITE counts as true only
     * when it equals 1.
     */
    public static List<Pin> getScalesFromCursor(Context context, Cursor cursor) {
        Location userPosition = LocationReportingManager.getInstance(context).getCurrentLocation();
        List<Pin> scalesList = new ArrayList<>();
        // On an empty cursor, moveToFirst leaves it after the last row, so the loop is skipped and
        // the list is empty.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            double latitude = cursor.getDouble(cursor.getColumnIndex(
                    MegaFleetDatabaseOpenHelper.ScalesTable.LATITUDE));
            double longitude = cursor.getDouble(cursor.getColumnIndex(
                    MegaFleetDatabaseOpenHelper.ScalesTable.LONGITUDE));
            LatLng latLng = new LatLng(latitude, longitude);
            Pin pin = new EventPin(
                    cursor.getString(cursor.getColumnIndex(MegaFleetDatabaseOpenHelper.ScalesTable.ID_ON_SERVER)),
                    cursor.getString(cursor.getColumnIndex(MegaFleetDatabaseOpenHelper.ScalesTable.CREATOR_ID)),
                    cursor.getString(cursor.getColumnIndex(MegaFleetDatabaseOpenHelper.ScalesTable.UPDATER_ID)),
                    cursor.getLong(cursor.getColumnIndex(MegaFleetDatabaseOpenHelper.ScalesTable.UPDATE_DATE_TIME)),
                    false,
                    cursor.getString(cursor.getColumnIndex(MegaFleetDatabaseOpenHelper.ScalesTable.ADDRESS)),
                    cursor.getString(cursor.getColumnIndex(MegaFleetDatabaseOpenHelper.ScalesTable.ROAD_INFO)),
                    userPosition != null ? (float) DistanceLocationsUtils.distanceInMiles(latLng, userPosition) : 0,
                    latLng,
                    EventPin.PinType.SCALES,
                    convertStringToOptionsList(cursor.getString(
                            cursor.getColumnIndex(MegaFleetDatabaseOpenHelper.ScalesTable.OPTIONS))),
                    cursor.getFloat(cursor.getColumnIndex(MegaFleetDatabaseOpenHelper.ScalesTable.AZIMUTH)),
                    cursor.getInt(cursor.getColumnIndex(MegaFleetDatabaseOpenHelper.ScalesTable.IS_FAVORITE)) == 1);
            scalesList.add(pin);
            cursor.moveToNext();
        }
        return scalesList;
    }

    /**
     * Update-then-insert per pin: a scale already stored keeps its _ID, every row sharing the
     * server id is overwritten, and a new id gets one inserted row.
     */
    public static void insertOrUpdateScalesList(Context context, List<Pin> scales) {
        for (Pin scale : scales) {
            if (updateScale(context, scale) == 0) {
                insertScale(context, scale);
            }
        }
    }

    public static void insertOrUpdateScale(Context context, Pin scale) {
        if (updateScale(context, scale) == 0) {
            insertScale(context, scale);
        }
    }

    /**
     * Returns the URI the provider gives back for the new row.
     */
    public static Uri insertScale(Context context, Pin scale) {
        return context.getContentResolver().insert(
                MegaFleetContentProvider.CONTENT_URI_SCALES_LIST,
                createContentValues(scale));
    }

    /**
     * Returns the number of rows changed; 0 tells the callers above to insert instead.
     */
    public static int updateScale(Context context, Pin scale) {
        return context.getContentResolver().update(
                MegaFleetContentProvider.CONTENT_URI_SCALES_LIST,
                createContentValues(scale),
                MegaFleetDatabaseOpenHelper.ScalesTable.ID_ON_SERVER + "= ?",
                new String[]{String.valueOf(scale.getId())});
    }

    /**
     * Every pin must be an EventPin; any other Pin type throws ClassCastException at the cast.
     */
    private static ContentValues createContentValues(Pin pin) {
        ContentValues values = new ContentValues();
        EventPin eventPin = (EventPin)pin;
        values.put(MegaFleetDatabaseOpenHelper.ScalesTable.ID_ON_SERVER, eventPin.getId());
        values.put(MegaFleetDatabaseOpenHelper.ScalesTable.CREATOR_ID, eventPin.getCreatorId());
        values.put(MegaFleetDatabaseOpenHelper.ScalesTable.UPDATER_ID, eventPin.getUpdaterId());
        values.put(MegaFleetDatabaseOpenHelper.ScalesTable.UPDATE_DATE_TIME, eventPin.getUpdateDateTime());
        values.put(MegaFleetDatabaseOpenHelper.ScalesTable.ADDRESS, eventPin.getAddress());
        values.put(MegaFleetDatabaseOpenHelper.ScalesTable.ROAD_INFO, eventPin.getRoadInfo());
        values.put(MegaFleetDatabaseOpenHelper.ScalesTable.IS_FAVORITE, eventPin.isFavorite() ? 1 : 0);
        values.put(MegaFleetDatabaseOpenHelper.ScalesTable.LATITUDE, eventPin.getLocation().latitude);
        values.put(MegaFleetDatabaseOpenHelper.ScalesTable.LONGITUDE, eventPin.getLocation().longitude);
        values.put(MegaFleetDatabaseOpenHelper.ScalesTable.AZIMUTH, eventPin.getAzimuth());
        values.put(MegaFleetDatabaseOpenHelper.ScalesTable.OPTIONS, convertOptionsListToString(eventPin.getOptions()));
        return values;
    }

    /**
     * Joins the option codes with commas and adds no trailing comma; an empty list gives an empty
     * string. A code containing a comma would not survive the round trip through
     * convertStringToOptionsList.
     */
    private static String convertOptionsListToString(List<EventPin.PinOptionType> optionsList) {
        StringBuilder optionsString = new StringBuilder();
        for (EventPin.PinOptionType option : optionsList) {
            if (optionsString.length() > 0) {
                optionsString.append(",");
            }
            optionsString.append(option.getOptionCode());
        }
        return optionsString.toString();
    }

    /**
     * String.split on an empty string returns one empty element, so "" yields a single entry,
     * whatever the lookup returns for an empty code. A null string throws NullPointerException.
     */
    public static List<EventPin.PinOptionType> convertStringToOptionsList(String optionString) {
        List<EventPin.PinOptionType> optionsList = new ArrayList<>();
        for (String option: optionString.split(",")) {
            optionsList.add(EventPin.PinOptionType.getPinOptionTypeByOptionCode(option));
        }
        return optionsList;
    }

    /**
     * A null selection removes every scale row.
     */
    public static void deleteAllScales(Context context) {
        context.getContentResolver().delete(MegaFleetContentProvider.CONTENT_URI_SCALES_LIST, null, null);
    }

}
