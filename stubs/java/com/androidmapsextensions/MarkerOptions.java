// Stand-in for android-maps-extensions' MarkerOptions: the position and icon of a new marker.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

public class MarkerOptions {

    LatLng position_;
    BitmapDescriptor icon_;

    public MarkerOptions position(LatLng position) {
        position_ = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        icon_ = icon;
        return this;
    }
}
