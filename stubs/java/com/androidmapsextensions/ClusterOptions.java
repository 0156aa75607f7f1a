// Stand-in for android-maps-extensions' ClusterOptions: the icon and anchor of a cluster marker.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;

public class ClusterOptions {

    BitmapDescriptor icon_;
    float anchorU_ = 0.5f;
    float anchorV_ = 1f;

    public ClusterOptions anchor(float u, float v) {
        anchorU_ = u;
        anchorV_ = v;
        return this;
    }

    public ClusterOptions icon(BitmapDescriptor icon) {
        icon_ = icon;
        return this;
    }
}
