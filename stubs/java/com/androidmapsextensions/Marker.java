// Stand-in for android-maps-extensions' Marker: a marker on the stand-in GoogleMap, or a cluster
// of markers that the map made.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class Marker {

    private final GoogleMap map_;
    LatLng position_;
    BitmapDescriptor icon_;
    float anchorU_ = 0.5f;
    float anchorV_ = 1f;
    int clusterGroup_;
    /** The markers of a cluster; null for a plain marker. */
    List<Marker> markers_;
    private Object data_;

    Marker(GoogleMap map, LatLng position, BitmapDescriptor icon) {
        map_ = map;
        position_ = position;
        icon_ = icon;
    }

    public void setData(Object data) {
        data_ = data;
    }

    @SuppressWarnings("unchecked")
    public <T> T getData() {
        return (T) data_;
    }

    public boolean isCluster() {
        return markers_ != null;
    }

    public List<Marker> getMarkers() {
        return markers_;
    }

    public void setClusterGroup(int clusterGroup) {
        clusterGroup_ = clusterGroup;
        map_.refresh();
    }

    public int getClusterGroup() {
        return clusterGroup_;
    }

    public void setIcon(BitmapDescriptor icon) {
        icon_ = icon;
        map_.refresh();
    }

    public LatLng getPosition() {
        return position_;
    }

    public void setPosition(LatLng position) {
        position_ = position;
        map_.refresh();
    }

    public void remove() {
        map_.remove(this);
    }
}
